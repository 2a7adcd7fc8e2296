/*
 * Robolectric tests of the screen that lists one tag's videos and of what a tap on a row leads to:
 * playback, the payment prompt, sign-in and the retries after failed requests. Each test starts or
 * resets the server before openDaily, after startTagScreens has left the user signed out. Failures
 * are steered per request with server.answer: status 0 with an empty body drops the request on the
 * network, and a null body brings the normal answer back, so a failure can be set before a tap and
 * lifted before a retry.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.branovio.seodang.Dialog.GoToPaymentDialog
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import okhttp3.OkHttpClient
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

@RunWith(RobolectricTestRunner::class)
class SelectedTagContentsActivityTest {
    @Before fun setUp() = startTagScreens()

    @After fun tearDown() {
        System.clearProperty("stubserver.data")
    }

    /** The "daily" tag's screen, as the tags tab opens it, with its rows laid out. */
    private fun openDaily(): SelectedTagContentsActivity_ {
        // The link is the path the screen pages through; the tests fail its second page as
        // size=10&page=1.
        val activity = Robolectric.buildActivity(SelectedTagContentsActivity_::class.java,
            SelectedTagContentsActivity_.intent(TestSupport.context).tagName("daily").tagLink("/api/v1/tag/7/videos").tagId("7").get()).setup().get()
        // Waits for the first page's rows, so callers can tap or scroll them at once.
        TestSupport.waitUntil { rows(activity, R.id.seleted_tag_content_recyclerview).childCount > 0 }
        return activity
    }

    private fun tapRow(activity: Activity, position: Int) {
        // getChildAt counts laid-out rows, so position is among the rows on screen, not in the
        // whole list.
        rows(activity, R.id.seleted_tag_content_recyclerview).getChildAt(position).performClick()
    }

    private fun pref(file: String, key: String) = TestSupport.context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun showsTheTagsVideos() {
        TestSupport.server()
        val activity = openDaily()
        assertEquals("daily", activity.findViewById<TextView>(R.id.sd_actionbar_title).text.toString())
        // The default data has five "daily" clips, so a single page holds them all, ids 1 to 5 in
        // this order.
        assertEquals(listOf(1, 2, 3, 4, 5), activity.videoList.map { it.videoId })
        val row = rows(activity, R.id.seleted_tag_content_recyclerview).getChildAt(0)
        assertEquals("아니요, 차가운 걸로 주세요.", row.findViewById<TextView>(R.id.tag_content_korean_subtitle).text.toString())
        assertEquals("No, an iced one, please.", row.findViewById<TextView>(R.id.tag_content_global_subtitle).text.toString())
    }

    @Test
    fun aSignedInTapWithAFreePlayLeftStartsStep1WithTheClip() {
        // Signed in, so the tap checks the clip's permission instead of opening the SignInDialog.
        TestSupport.signIn(TestSupport.server())
        val activity = openDaily()
        tapRow(activity, 0)
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is OnceVideoDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.once_video_watch_button).performClick()

        val clip = activity.videoList[0]
        // nextStartedActivity takes the intent off the shadow's queue, so after the second tap
        // only the new intent is there.
        val step1 = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoWithSubtitleActivity_::class.java.name, step1.component!!.className)
        assertEquals("kF3x9QbT2mA", step1.getStringExtra("youtubeVideoId"))
        assertEquals(1, step1.getIntExtra("videoId", 0))
        assertEquals(clip.focusSub.koreanSub, step1.getStringExtra("focusKoreanSub"))
        assertEquals(clip.focusSub.koreanVB, step1.getStringExtra("focusVB"))
        assertEquals("/api/v1/subtitle/1", step1.getStringExtra("subtitleLink"))
        assertEquals(clip.endTime, step1.getDoubleExtra("endTime", -1.0), 0.0)
        assertEquals(clip.focusSub.vpos, step1.getDoubleExtra("focusStartTime", -1.0), 0.0)
        assertEquals(clip.focusSub.vend, step1.getDoubleExtra("focusEndTime", -1.0), 0.0)

        // once Step 1 has recorded the watch (its stage post), the clip plays again without a dialog
        OkHttpClient().newCall(ServerApiManagerClass.setVideoStageState(ServerApiManagerClass.ServerApi.VIDEO,
            hashMapOf<String, Any>("val" to "1"), UserInfo.mToken, "1")).execute().close()
        // peekNextStartedActivity waits without taking the intent off the queue; the next line
        // takes it and checks that it is clip 1 again.
        tapRow(activity, 0)
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("videoId", 0))
    }

    @Test
    fun withNoFreePlaysLeftThePaymentPromptGoesToThePurchase() {
        val token = TestSupport.signIn(TestSupport.server())
        for (clip in 2..4) {  // the free plays, used up on other clips that Step 1 opened
            // Each post runs synchronously on its own client and is closed, so all three are
            // recorded before the screen opens.
            OkHttpClient().newCall(ServerApiManagerClass.setVideoStageState(ServerApiManagerClass.ServerApi.VIDEO,
                hashMapOf<String, Any>("val" to "1"), token, "$clip")).execute().close()
        }
        val purchase = TestSupport.broadcasts("need_purchase")
        val activity = openDaily()
        tapRow(activity, 0)
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is GoToPaymentDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.go_to_payment_button).performClick()
        TestSupport.waitUntil { purchase() == 1 }
        assertTrue(activity.isFinishing)
        // The payment button must finish the screen and broadcast, without starting an activity
        // from it.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun retryAfterALaterPageFailsLoadsThatPageOnTheMainThread() {
        useClipCopies(2)  // 15 "daily" videos: two pages
        val server = TestSupport.server()
        // Only the page=1 request is dropped; the first page is answered normally, so openDaily
        // still sees rows.
        server.answer("GET /api/v1/tag/7/videos?size=10&page=1", 0, "")
        val activity = openDaily()
        // Reaching the tenth, last row asks for page 1, which fails and brings up the error
        // dialog.
        rows(activity, R.id.seleted_tag_content_recyclerview).scrollToPosition(9)
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        server.answer("GET /api/v1/tag/7/videos?size=10&page=1", 0, null)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask()  // the button's click: page 1 is asked for again
        Thread.sleep(300)  // page 1 is in meanwhile; the rows change only on the main thread, with the notify
        // Still 10: runOneTask ran only the click, and page 1's rows are added once the main
        // looper is idled, which the wait on the next line does.
        assertEquals(10, activity.videoList.size)
        TestSupport.waitUntil { activity.videoList.size >= 15 }
        assertEquals(15, activity.videoList.map { it.videoId }.distinct().size)
        assertEquals(15, rows(activity, R.id.seleted_tag_content_recyclerview).adapter!!.itemCount)
    }

    @Test
    fun aPermissionAnswerThatStaysUnreadableRefreshesTheTokenOnceThenOffersARetry() {
        val server = TestSupport.server()
        TestSupport.signIn(server)
        val activity = openDaily()
        // Set after openDaily, so only the tap's permission check gets the unreadable 500, and the
        // token refresh is dropped.
        server.answer("GET /api/v1/video/1/permission", 500, "{}")
        server.answer("PATCH /api/v1/token", 0, "")
        tapRow(activity, 0)
        // the token refresh fails on the network: the loading dialog goes, the retry dialog comes
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The loading dialog shown for the tap must be gone once the failure ends in the retry
        // dialog.
        assertFalse(activity.loadingDialog!!.isShowing)
        val stored = pref("token", "preferToken")

        // the refresh works but the answer stays unreadable: one refresh, then the retry dialog again
        server.answer("PATCH /api/v1/token", 0, null)
        // Kept so that the next wait can tell a new retry dialog from this one, which
        // retryAfterTheError's own wait would also accept.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        retryAfterTheError()
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertFalse(activity.loadingDialog!!.isShowing)
        // The stored token is now what join gives for "tester", the account signIn uses by
        // default, and it differs from the one before the refresh.
        assertEquals(server.join("tester", "", ""), pref("token", "preferToken"))
        assertTrue(stored != pref("token", "preferToken"))

        // With the permission answered normally, the retry reaches the OnceVideoDialog, as in the
        // free-play test.
        server.answer("GET /api/v1/video/1/permission", 0, null)
        retryAfterTheError()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is OnceVideoDialog }
    }

    @Test
    fun aJoinThatFailsOffersARetryUntilTheUserIsSignedIn() {
        val server = TestSupport.server()
        server.answer("POST /api/v1/join", 0, "")
        val loggedIn = TestSupport.broadcasts("success_login")
        val activity = openDaily()
        tapRow(activity, 0)
        (ShadowDialog.getLatestDialog() as SignInDialog).findViewById<View>(R.id.sns_login_facebook_layout).performClick()
        TestSupport.finishFacebookLogin(activity, "10001", "Minji", "Kim")

        // dropped on the network, then answered with no account: each time the retry dialog
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Set while the first retry dialog shows, so the retry gets the 500 with a message, an
        // answer that is no account.
        server.answer("POST /api/v1/join", 500, "{\"message\":\"unavailable\"}")
        val first = ShadowAlertDialog.getLatestAlertDialog()
        retryAfterTheError()
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertEquals(0, loggedIn())

        server.answer("POST /api/v1/join", 0, null)
        retryAfterTheError()
        TestSupport.waitUntil { loggedIn() == 1 }
        assertEquals("Minji Kim", pref("userNick", "preferUserNick"))
    }

    @Test
    fun aGoogleAccountFirebaseRefusesLeavesNoLoadingDialog() {
        TestSupport.server()
        val activity = openDaily()
        tapRow(activity, 0)
        val signIn = ShadowDialog.getLatestDialog() as SignInDialog
        signIn.findViewById<View>(R.id.sns_login_google_layout).performClick()
        // Robolectric only records the started sign-in activity, so its result is handed back by
        // hand below.
        val google = shadowOf(activity).nextStartedActivityForResult
        // Google Sign-In 17's account from its own JSON form, with an id token that is no JWT
        val account = GoogleSignInAccount.zaa("""{"id":"g1","tokenId":"not-a-jwt","displayName":"Minji Kim","expirationTime":"0","obfuscatedIdentifier":"g1","grantedScopes":[]}""")
        // A successful result carrying the account, whose id token Firebase refuses because it is
        // not a JWT.
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        // The refusal must leave no loading dialog, while the SignInDialog stays open.
        assertFalse(activity.loadingDialog!!.isShowing)
        assertTrue(signIn.isShowing)
    }
}
