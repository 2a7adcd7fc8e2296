package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.statics.UserInfo
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.malinskiy.superrecyclerview.SuperRecyclerView
import org.json.JSONObject
import com.facebook.login.LoginManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A signed-out start on a device with an id, after what the init providers do (Robolectric runs none). */
fun startTagScreens() {
    val context = TestSupport.context
    FacebookSdk.setApplicationId(context.getString(R.string.facebook_app_id))
    FacebookSdk.sdkInitialize(context)
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    FirebaseAuth.getInstance().signOut()
    // the SDK keeps its token for the whole run: no session, and no tracker's logout, left by a test before
    LoginManager.getInstance().logOut()
    shadowOf(Looper.getMainLooper()).idle()
    UserInfo.mToken = ""; UserInfo.mUserId = ""; UserInfo.mNickname = ""; UserInfo.mUserSnsType = ""; UserInfo.mPaidStatus = ""
}

fun rows(activity: Activity, id: Int) = activity.findViewById<SuperRecyclerView>(id).recyclerView

@RunWith(RobolectricTestRunner::class)
class SearchedTagActivityTest {
    @Before fun setUp() = startTagScreens()

    @After fun tearDown() {
        System.clearProperty("stubserver.data")
    }

    private fun search(keyword: String) = Robolectric.buildActivity(SearchedTagActivity_::class.java,
        Intent(TestSupport.context, SearchedTagActivity_::class.java).putExtra("searchTagKeyword", keyword)).setup().get()

    @Test
    fun showsTheMatchingTagsAndVideosAndLoadsTheNextPage() {
        // three copies of the clips, so that "daily" finds 15 videos: more than a page of 10
        val data = JSONObject(File("stubs/data/clips.json").readText())
        val clips = data.getJSONArray("clips")
        for (copy in 1..2) for (i in 0 until 8) {
            val clip = JSONObject(clips.getJSONObject(i).toString())
            clip.put("id", clip.getInt("id") + 100 * copy).put("focus", clip.getInt("focus") + 10000 * copy)
            val subs = clip.getJSONArray("subs")
            for (j in 0 until subs.length()) subs.getJSONObject(j).put("id", subs.getJSONObject(j).getInt("id") + 10000 * copy)
            clips.put(clip)
        }
        val file = File.createTempFile("clips", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        System.setProperty("stubserver.data", file.path)
        TestSupport.server()

        val activity = search("daily")
        val tags = rows(activity, R.id.searched_tag_recyclerview)
        val videos = rows(activity, R.id.searched_video_recyclerview)
        TestSupport.waitUntil { videos.childCount > 0 }
        assertEquals(listOf("daily"), activity.tagList.map { it.title })
        assertEquals("daily", (tags.getChildAt(0).findViewById<TextView>(R.id.searched_tag_title)).text.toString())
        assertEquals(10, videos.adapter!!.itemCount)
        assertTrue(activity.videoList.all { "daily" in it.tags })
        val first = videos.getChildAt(0)
        assertEquals(activity.videoList[0].focusSub.koreanSub, first.findViewById<TextView>(R.id.tag_content_korean_subtitle).text.toString())
        assertEquals("0:16", first.findViewById<TextView>(R.id.item_duration).text.toString())

        videos.scrollToPosition(9)
        TestSupport.waitUntil { videos.adapter!!.itemCount == 15 }
        assertEquals(15, activity.videoList.map { it.videoId }.distinct().size)
    }

    @Test
    fun aFacebookLoginSignsInThroughFirebaseAndTheServer() {
        val server = TestSupport.server()
        val loggedIn = TestSupport.broadcasts("success_login")
        val activity = search("greeting")
        val videos = rows(activity, R.id.searched_video_recyclerview)
        TestSupport.waitUntil { videos.childCount > 0 }

        videos.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as SignInDialog
        dialog.findViewById<android.view.View>(R.id.sns_login_facebook_layout).performClick()
        TestSupport.finishFacebookLogin(activity, "10001", "Minji", "Kim")

        TestSupport.waitUntil { loggedIn() == 1 }
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Minji Kim", user.displayName)
        fun pref(file: String, key: String) = TestSupport.context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null)
        assertEquals(user.uid, pref("userID", "preferUserId"))
        assertEquals("Facebook", pref("userType", "preferUserType"))
        assertEquals("Minji Kim", pref("userNick", "preferUserNick"))
        assertEquals(server.join(user.uid, "", ""), pref("token", "preferToken"))
        assertEquals(pref("token", "preferToken"), UserInfo.mToken)
        assertFalse(dialog.isShowing)
        TestSupport.waitUntil { server.device(user.uid).isNotEmpty() }
        assertEquals("Android", server.device(user.uid)["device_type"])
    }
}
