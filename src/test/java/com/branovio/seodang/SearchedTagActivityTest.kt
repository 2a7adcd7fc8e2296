/*
 * Robolectric tests of the tag search screen and of the sign-in its rows lead to, each run against
 * a reset local ApiServer. The top-level helpers also serve SelectedTagContentsActivityTest. Order
 * matters: useClipCopies only sets the stubserver.data property, so it must come before
 * TestSupport.server(), and tearDown clears the property so the next test gets the default data.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A signed-out start on a device with an id, after what the init providers do (Robolectric runs none). */
fun startTagScreens() {
    val context = TestSupport.context
    FacebookSdk.setApplicationId(context.getString(R.string.facebook_app_id))
    FacebookSdk.sdkInitialize(context)
    // The guard avoids a second initializeApp for the default app, which Firebase rejects with an
    // exception.
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    // A fixed, non-empty ANDROID_ID, so code that reads the device id sees the same value in every
    // test.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    FirebaseAuth.getInstance().signOut()
    // the SDK keeps its token for the whole run: no session, and no tracker's logout, left by a test before
    LoginManager.getInstance().logOut()
    shadowOf(Looper.getMainLooper()).idle()
    // UserInfo's static fields outlive a test, so a sign-in that TestSupport.signIn stored in an
    // earlier test is cleared here too.
    UserInfo.mToken = ""; UserInfo.mUserId = ""; UserInfo.mNickname = ""; UserInfo.mUserSnsType = ""; UserInfo.mPaidStatus = ""
}

fun rows(activity: Activity, id: Int) = activity.findViewById<SuperRecyclerView>(id).recyclerView

/** Serves the clips and [copies] more copies of them (each copy has five "daily" clips) from the next TestSupport.server(). */
fun useClipCopies(copies: Int) {
    // The default file is parsed anew on each call, so copies made by an earlier call never pile
    // up.
    val data = JSONObject(File("stubs/data/clips.json").readText())
    val clips = data.getJSONArray("clips")
    // Copies the first eight clips, which must exist or getJSONObject throws; at five "daily"
    // clips a copy, 2 copies give 5 + 10 = 15 matches and 4 give 25.
    for (copy in 1..copies) for (i in 0 until 8) {
        // Parsing the clip's text makes a deep copy, so the ids changed below leave the original
        // clip and its subs untouched.
        val clip = JSONObject(clips.getJSONObject(i).toString())
        // Copy 2 of clip 3 gets id 203; ids stay distinct while the original clip ids are below
        // 100 and the sub ids below 10000.
        clip.put("id", clip.getInt("id") + 100 * copy).put("focus", clip.getInt("focus") + 10000 * copy)
        val subs = clip.getJSONArray("subs")
        for (j in 0 until subs.length()) subs.getJSONObject(j).put("id", subs.getJSONObject(j).getInt("id") + 10000 * copy)
        clips.put(clip)
    }
    // A temp file that is deleted when the JVM exits; the property points the next server() at it.
    val file = File.createTempFile("clips", ".json").apply { deleteOnExit(); writeText(data.toString()) }
    System.setProperty("stubserver.data", file.path)
}

/** Taps the retry button of the network error dialog once it shows. */
fun retryAfterTheError() {
    // Any latest alert that is showing passes this wait, so a caller expecting a second error
    // dialog must first wait for it to differ from the first.
    TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

@RunWith(RobolectricTestRunner::class)
class SearchedTagActivityTest {
    @Before fun setUp() = startTagScreens()

    @After fun tearDown() {
        System.clearProperty("stubserver.data")
    }

    /**
     * setup() takes the activity through create, start and resume, with the keyword in the
     * searchTagKeyword extra.
     */
    private fun search(keyword: String) = Robolectric.buildActivity(SearchedTagActivity_::class.java,
        Intent(TestSupport.context, SearchedTagActivity_::class.java).putExtra("searchTagKeyword", keyword)).setup().get()

    @Test
    fun showsTheMatchingTagsAndVideosAndLoadsTheNextPage() {
        // three copies of the clips, so that "daily" finds 15 videos: more than a page of 10
        useClipCopies(2)
        TestSupport.server()

        val activity = search("daily")
        val tags = rows(activity, R.id.searched_tag_recyclerview)
        val videos = rows(activity, R.id.searched_video_recyclerview)
        // The search answer comes in on a background thread, so the rows exist only after the wait
        // has idled the main looper past it.
        TestSupport.waitUntil { videos.childCount > 0 }
        assertEquals(listOf("daily"), activity.tagList.map { it.title })
        assertEquals("daily", (tags.getChildAt(0).findViewById<TextView>(R.id.searched_tag_title)).text.toString())
        assertEquals(10, videos.adapter!!.itemCount)
        assertTrue(activity.videoList.all { "daily" in it.tags })
        val first = videos.getChildAt(0)
        assertEquals(activity.videoList[0].focusSub.koreanSub, first.findViewById<TextView>(R.id.tag_content_korean_subtitle).text.toString())
        assertEquals("0:16", first.findViewById<TextView>(R.id.item_duration).text.toString())

        // Bringing the tenth, last row into view must make the screen ask for the next page, which
        // holds the remaining 5.
        videos.scrollToPosition(9)
        TestSupport.waitUntil { videos.adapter!!.itemCount == 15 }
        assertEquals(15, activity.videoList.map { it.videoId }.distinct().size)
    }

    @Test
    fun aPageIsAskedForOnceAndItsRowsAreAddedOnTheMainThread() {
        useClipCopies(4)  // 25 "daily" videos: three pages
        TestSupport.server()
        val activity = search("daily")
        val videos = rows(activity, R.id.searched_video_recyclerview)
        TestSupport.waitUntil { videos.childCount > 0 }

        videos.scrollBy(0, 10000)  // to the last row: page 1 is asked for
        videos.scrollBy(0, -1)
        videos.scrollBy(0, 1)  // the last row is seen again before page 1 is in
        Thread.sleep(300)  // page 1 is in meanwhile; the rows change only on the main thread, with the notify
        assertEquals(10, activity.videoList.size)
        TestSupport.waitUntil { activity.videoList.size >= 20 }
        Thread.sleep(300)  // any other page asked for is in too
        shadowOf(Looper.getMainLooper()).idle()
        // 20 distinct ids: page 2 was not asked for, which would make 25; the item count below
        // rules out page 1 being added twice, which would make 30.
        assertEquals(20, activity.videoList.map { it.videoId }.distinct().size)
        assertEquals(20, videos.adapter!!.itemCount)
    }

    @Test
    fun retryAfterALaterPageFailsLoadsThatPage() {
        useClipCopies(2)
        val server = TestSupport.server()
        val activity = search("daily")
        val videos = rows(activity, R.id.searched_video_recyclerview)
        TestSupport.waitUntil { videos.childCount > 0 }

        // Status 0 with an empty body makes the server drop the search on the network; it is set
        // only once the first page is in, since both pages use this path.
        server.answer("GET /api/v1/video/search", 0, "")
        videos.scrollToPosition(9)
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        server.answer("GET /api/v1/video/search", 0, null)
        retryAfterTheError()
        TestSupport.waitUntil { videos.adapter!!.itemCount >= 15 }
        // 15 rows, all distinct: the retry fetched the failed page once and did not fetch the
        // first page again.
        assertEquals(15, activity.videoList.map { it.videoId }.distinct().size)
        assertEquals(15, videos.adapter!!.itemCount)
    }

    @Test
    fun aFacebookLoginSignsInThroughFirebaseAndTheServer() {
        val server = TestSupport.server()
        val loggedIn = TestSupport.broadcasts("success_login")
        val activity = search("greeting")
        val videos = rows(activity, R.id.searched_video_recyclerview)
        TestSupport.waitUntil { videos.childCount > 0 }

        // Tapping a video while signed out must open the SignInDialog that the next line casts to.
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
        // The device record may come in after the login broadcast, so it is waited for on its own.
        TestSupport.waitUntil { server.device(user.uid).isNotEmpty() }
        assertEquals("Android", server.device(user.uid)["device_type"])
    }

    @Test
    fun aJoinAnswerThatIsNoAccountOffersARetryThatSignsIn() {
        val server = TestSupport.server()
        // Per this test's name, a 500 with a message is an answer that is no account: no login may
        // be broadcast, and an error dialog with a retry follows.
        server.answer("POST /api/v1/join", 500, "{\"message\":\"unavailable\"}")
        val loggedIn = TestSupport.broadcasts("success_login")
        val activity = search("greeting")
        val videos = rows(activity, R.id.searched_video_recyclerview)
        TestSupport.waitUntil { videos.childCount > 0 }
        videos.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as SignInDialog).findViewById<android.view.View>(R.id.sns_login_facebook_layout).performClick()
        TestSupport.finishFacebookLogin(activity, "10001", "Minji", "Kim")

        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(0, loggedIn())
        // Restores the normal join answer, so the retry signs in.
        server.answer("POST /api/v1/join", 0, null)
        retryAfterTheError()
        TestSupport.waitUntil { loggedIn() == 1 }
        assertEquals("Minji Kim", TestSupport.context.getSharedPreferences("userNick", Context.MODE_PRIVATE).getString("preferUserNick", null))
    }
}
