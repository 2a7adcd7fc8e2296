package com.branovio.seodang

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.branovio.seodang.statics.UserInfo
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.Profile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** Shared by the tests: the stand-in server, a signed-in user, and waiting for the app's threads. */
object TestSupport {
    /**
     * A getter: Robolectric makes a new application for each test, so a stored one would go stale.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The stand-in server on the port api_server_url names, back at its data file's state. */
    fun server(): ApiServer {
        // The port is what follows the last colon, e.g. a url ending ":8080" gives 8080; a path
        // after the port would break toInt().
        val port = context.getString(R.string.api_server_url).substringAfterLast(':').toInt()
        // reset() puts the data back, so each test starts from the data file's state.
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
        // The statics are set as well, as a sign-in sets them; startTagScreens clears them.
        UserInfo.mToken = token
        UserInfo.mUserId = account
        UserInfo.mUserSnsType = type
        UserInfo.mNickname = nickname
        UserInfo.mPaidStatus = ""
        return token
    }

    /** An expiry a year from today: as the server sends it, and as the app shows it. */
    fun paidUntil(): Pair<String, String> {
        val date = LocalDate.now().plusYears(1)
        // Locale.US keeps the month names English whatever the default locale.
        return "${date}T12:00:00" to date.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US))
    }

    /** Runs the main looper until [done] holds, while the app's network and background threads work. */
    fun waitUntil(timeoutMillis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Idle first, so done() sees what the main thread has done by now.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException, failing the test.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // Gives the background threads time without spinning.
            Thread.sleep(20)
        }
    }

    /** Counts the local broadcasts of [action] from now on. */
    fun broadcasts(action: String): () -> Int {
        var count = 0
        // LocalBroadcastManager delivers through the main looper, so the count grows only while
        // the looper runs, as in waitUntil.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { count++ }
        }, IntentFilter(action))
        return { count }
    }

    /**
     * Answers the Facebook login that [activity] started as FacebookActivity does once the user has
     * logged in: the request it was given and a new token for [userId], whose profile the SDK fetched.
     */
    fun finishFacebookLogin(activity: Activity, userId: String, firstName: String, lastName: String) {
        val login = shadowOf(activity).nextStartedActivityForResult
        // Fails unless the login went through FacebookActivity.
        check(login.intent.component!!.className == "com.facebook.FacebookActivity")
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // Valid for an hour (3600000 ms).
        val token = AccessToken("fb-token-$userId", FacebookSdk.getApplicationId(), userId, listOf("email", "public_profile"),
            null, null, AccessTokenSource.WEB_VIEW, Date(System.currentTimeMillis() + 3600000), Date(), null)
        Profile.setCurrentProfile(Profile(userId, firstName, null, lastName, "$firstName $lastName", null))
        // Result's factory is reached by reflection, with access forced on.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }
}
