package com.branovio.seodang

import android.content.Context
import android.os.Looper
import com.branovio.seodang.statics.UserInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** Shared by the tests: the stand-in server, a signed-in user, and waiting for the app's threads. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The stand-in server on the port api_server_url names, back at its data file's state. */
    fun server(): ApiServer {
        val port = context.getString(R.string.api_server_url).substringAfterLast(':').toInt()
        return ApiServer.start(port).also { it.reset() }
    }

    /** A joined user, stored the way the app stores a sign-in; returns the token. */
    fun signIn(server: ApiServer, account: String = "tester", nickname: String = "Tester", type: String = "Google"): String {
        val token = server.join(account, nickname, type)
        fun put(file: String, key: String, value: String) =
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit()
        put("token", "preferToken", token)
        put("userID", "preferUserId", account)
        put("userType", "preferUserType", type)
        put("userNick", "preferUserNick", nickname)
        put("paid", "preferPaid", "")
        UserInfo.mToken = token
        UserInfo.mUserId = account
        UserInfo.mUserSnsType = type
        UserInfo.mNickname = nickname
        UserInfo.mPaidStatus = ""
        return token
    }

    /** Runs the main looper until [done] holds, while the app's network and background threads work. */
    fun waitUntil(timeoutMillis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
