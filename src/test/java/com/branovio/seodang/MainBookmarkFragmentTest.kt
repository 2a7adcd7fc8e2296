/*
 * Drives the bookmark page of the main screen under Robolectric against a stub server. Each test
 * signs in and seeds bookmarks and watched clips by sending the app's own request builders through
 * OkHttp. It then hosts MainBookmarkFragment in a one-page ViewPager and checks the lists, the tab
 * buttons, paging and the play flow. The seeding helpers all read the lateinit token, so signIn
 * has to run before bookmark, watch or freePlays. showBookmarkPage waits for the first load, so
 * seeding must be finished before it is called or the first page will not show it.
 */
package com.branovio.seodang

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.branovio.seodang.Dialog.GoToPaymentDialog
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.network.ServerApiManagerClass.ServerApi
import com.branovio.seodang.statics.UserInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainBookmarkFragmentTest {
    /**
     * Session token set from TestSupport.signIn in each test; every seeding helper sends it, so
     * reading it before sign-in throws.
     */
    private lateinit var token: String

    @Before fun setUp() = startTagScreens()

    @After fun tearDown() {
        // Clears the stubserver.data system property after every test, so a value set for one test
        // does not carry into the next.
        System.clearProperty("stubserver.data")
    }

    /**
     * Runs the request synchronously and closes the response unread; only its effect on the server
     * matters here.
     */
    private fun send(request: Request) = OkHttpClient().newCall(request).execute().close()
    /**
     * One bookmark request per clip id with val set to true, sent in argument order; that order
     * matters because the list comes back newest first.
     */
    private fun bookmark(vararg clips: Int) = clips.forEach {
        send(ServerApiManagerClass.setChangeBookmark(ServerApi.VIDEO, hashMapOf<String, Any>("val" to "true"), token, "$it"))
    }
    /** Step 1's stage post, which records the watch. */
    private fun watch(vararg clips: Int) = clips.forEach {
        send(ServerApiManagerClass.setVideoStageState(ServerApi.VIDEO, hashMapOf<String, Any>("val" to "1"), token, "$it"))
    }
    /**
     * Asks the permission endpoint about clip 1 and returns the remainTrial count from the JSON
     * body; use closes the response, and the !! fails the test if there is no body.
     */
    private fun freePlays() = OkHttpClient().newCall(ServerApiManagerClass.checkVideoPermission(ServerApi.VIDEO, token, "1"))
        .execute().use { JSONObject(it.body()!!.string()).getInt("remainTrial") }

    /** Page 2 of the main screen, hosted in a plain activity's pager as KornMain hosts it, once the bookmarks are in. */
    private fun showBookmarkPage(): Pair<FragmentActivity, MainBookmarkFragment> {
        // setupActivity takes the activity through create, start and resume, so the pager's
        // fragment is attached as soon as the adapter is set.
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        // FragmentPagerAdapter places its fragments into the pager's container by view id, so the
        // pager needs a real id.
        val pager = ViewPager(activity).apply { id = View.generateViewId() }
        activity.setContentView(pager)
        val fragment = MainBookmarkFragment_.builder().build()
        pager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = fragment
            override fun getCount() = 1
        }
        // A null dialog compared with false is not equal, so the wait ends only once a loading
        // dialog exists and has been hidden.
        TestSupport.waitUntil { fragment.loadingDialog?.isShowing == false }
        return activity to fragment
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun theBookmarkListShowsTheUsersBookmarksFromTheServer() {
        val server = TestSupport.server()
        token = TestSupport.signIn(server)
        bookmark(3, 1, 5)
        // Clip 5 is set to stage 3 and is the row whose bar is expected to be full below; clips 1
        // and 3 get no stage.
        send(ServerApiManagerClass.setVideoStageState(ServerApi.VIDEO, hashMapOf<String, Any>("val" to "3"), token, "5"))
        val (activity, fragment) = showBookmarkPage()

        // Clips bookmarked as 3, 1, 5 are listed newest first: 5, 1, 3.
        assertEquals(listOf(5, 1, 3), fragment.bookmarkVideoList.map { it.videoId })
        val bookmarks = rows(activity, R.id.bookmark_list_recyclerview)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bookmark_list_recyclerview).visibility)
        // Rows are laid out after the data arrives, so the child count is polled instead of read
        // once.
        TestSupport.waitUntil { bookmarks.childCount == 3 }
        val row = bookmarks.getChildAt(0)
        val clip = fragment.bookmarkVideoList[0]
        assertEquals(clip.focusSub.koreanSub, text(row, R.id.tag_content_korean_subtitle))
        assertEquals(clip.focusSub.globalSub, text(row, R.id.tag_content_global_subtitle))
        // Length in seconds shown as m:ss; for example, 125 gives 2:05.
        assertEquals(String.format("%d:%02d", clip.length / 60, clip.length % 60), text(row, R.id.item_duration))
        // stage 3: the bar fills the row's height
        val bar = row.findViewById<RelativeLayout>(R.id.progress_state_layout)
        assertEquals(bar.height, bar.getChildAt(0).layoutParams.height)
        // Row 1 is clip 1, which has no stage, so its fill view has zero height.
        assertEquals(0, (bookmarks.getChildAt(1).findViewById<RelativeLayout>(R.id.progress_state_layout)).getChildAt(0).layoutParams.height)
    }

    @Test
    fun theHistoryButtonShowsTheClipsTheUserWatched() {
        val server = TestSupport.server()
        token = TestSupport.signIn(server)
        // One bookmark and two different watched clips, so the history list can be told apart from
        // the bookmark list.
        bookmark(1)
        watch(4, 2)
        val (activity, fragment) = showBookmarkPage()
        val bookmarkButton = activity.findViewById<Button>(R.id.bookmark_button)
        val historyButton = activity.findViewById<Button>(R.id.history_button)

        historyButton.performClick()
        TestSupport.waitUntil { rows(activity, R.id.history_list_recyclerview).childCount == 2 }
        // Clips watched as 4 then 2 come back as 2, 4: latest watch first.
        assertEquals(listOf(2, 4), fragment.historyVideoList.map { it.videoId })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.history_list_recyclerview).visibility)
        // The hidden list is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.bookmark_list_recyclerview).visibility)
        assertEquals(activity.getColor(android.R.color.white), historyButton.currentTextColor)
        assertEquals(activity.getColor(R.color.bookmark_tap_off_textcolor), bookmarkButton.currentTextColor)
        val row = rows(activity, R.id.history_list_recyclerview).getChildAt(0)
        assertEquals(fragment.historyVideoList[0].focusSub.koreanSub, text(row, R.id.tag_content_korean_subtitle))

        // back and forth: the lists keep one row gap each
        bookmarkButton.performClick()
        historyButton.performClick()
        // Runs the main-looper work queued by the two clicks before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getColor(android.R.color.white), historyButton.currentTextColor)
        // Each list has exactly one item decoration after switching twice, so a switch must not
        // add another.
        assertEquals(1, rows(activity, R.id.history_list_recyclerview).itemDecorationCount)
        assertEquals(1, rows(activity, R.id.bookmark_list_recyclerview).itemDecorationCount)
    }

    /** Scrolls [id]'s list to its end and waits until the next page has come in. */
    private fun loadMore(activity: FragmentActivity, fragment: MainBookmarkFragment, id: Int, expected: Int) {
        val view = rows(activity, id)
        // Scrolls to the last item, then lets main-looper tasks due within 600 ms run, so a
        // delayed end-of-list reaction can fire. The wait then needs both the expected item count
        // and isLoading cleared.
        view.scrollToPosition(view.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        TestSupport.waitUntil { view.adapter!!.itemCount == expected && !fragment.isLoading }
    }

    @Test
    fun aScrollToTheEndLoadsTheNextPageWithoutLosingARow() {
        // three copies of the clips: 24, so twelve bookmarks and twelve watched clips fill more than a page of 10
        useClipCopies(2)
        val server = TestSupport.server()
        token = TestSupport.signIn(server)
        server.markPaid("tester", TestSupport.paidUntil().first)
        // 24 ids: the first 12 (1–8, 101–104) are bookmarked and the last 12 (105–108, 201–208)
        // watched, so each list holds 12.
        val ids = (1..8) + (101..108) + (201..208)
        bookmark(*ids.take(12).toIntArray())
        watch(*ids.drop(12).toIntArray())
        val (activity, fragment) = showBookmarkPage()
        // The first page holds 10 of the 12 bookmarks; history loads separately, so its size is
        // polled.
        assertEquals(10, fragment.bookmarkVideoList.size)
        TestSupport.waitUntil { fragment.historyVideoList.size == 10 }
        // Held by reference so the test can see when history page 0 is replaced.
        val lastWatched = fragment.historyVideoList[9]

        loadMore(activity, fragment, R.id.bookmark_list_recyclerview, 12)
        // The full id list must equal the server's order, showing that the second page was
        // appended with no gap and no repeat.
        assertEquals(server.bookmarks("tester"), fragment.bookmarkVideoList.map { it.videoId })
        // the bookmark page's chained reload of history page 0 is done once its last row is new
        TestSupport.waitUntil { runCatching { fragment.historyVideoList[9] !== lastWatched }.getOrDefault(false) }
        assertEquals(10, fragment.historyVideoList.size)

        // then the history list's next page, after the bookmarks' one
        activity.findViewById<View>(R.id.history_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        loadMore(activity, fragment, R.id.history_list_recyclerview, 12)
        assertEquals(server.history("tester"), fragment.historyVideoList.map { it.videoId })
        assertEquals(server.bookmarks("tester"), fragment.bookmarkVideoList.map { it.videoId })
        assertFalse(fragment.historyVideoList.any { it.videoTitle == "" })
    }

    @Test
    fun aRowPlaysThroughThePermissionCheck() {
        val server = TestSupport.server()
        token = TestSupport.signIn(server)
        bookmark(3, 2, 1)
        // Counts need_purchase broadcasts from this point on; purchase() returns the count.
        val purchase = TestSupport.broadcasts("need_purchase")
        val (activity, fragment) = showBookmarkPage()
        val bookmarks = rows(activity, R.id.bookmark_list_recyclerview)
        TestSupport.waitUntil { bookmarks.childCount == 3 }
        // Clicks a row and waits for the given condition and for the loading dialog to be hidden,
        // so the next step starts after the permission check has finished.
        fun tap(row: Int, done: () -> Boolean) {
            bookmarks.getChildAt(row).performClick()
            TestSupport.waitUntil { done() && fragment.loadingDialog?.isShowing == false }
        }
        // nextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the last one, or null.
        fun started() = shadowOf(activity).nextStartedActivity

        // a free play offered: "not now" only closes the offer, and spends no play
        tap(1) { ShadowDialog.getLatestDialog() is OnceVideoDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.once_video_later_button).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, started())
        // Declining spends no play: three are still left.
        assertEquals(3, freePlays())
        assertEquals(emptyList<Int>(), server.history("tester"))

        // "watch" starts Step 1 with the clip
        tap(0) { ShadowDialog.getLatestDialog() is OnceVideoDialog && ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.once_video_watch_button).performClick()
        val step1 = started()
        val clip = fragment.bookmarkVideoList[0]
        assertEquals(PlayVideoWithSubtitleActivity_::class.java.name, step1.component!!.className)
        assertEquals(1, step1.getIntExtra("videoId", 0))
        assertEquals(clip.videoUrl, step1.getStringExtra("youtubeVideoId"))
        assertEquals(clip.focusSub.koreanVB, step1.getStringExtra("focusVB"))
        // The subtitle link is built from the clip id, here 1.
        assertEquals("/api/v1/subtitle/1", step1.getStringExtra("subtitleLink"))

        // Step 1 opening it takes the play; a clip already watched plays at once
        watch(1)
        // Recording the watch spent a play: 3 becomes 2.
        assertEquals(2, freePlays())
        // peekNextStartedActivity looks without removing, so started() below still gets the
        // intent.
        tap(0) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(1, started().getIntExtra("videoId", 0))

        // no free plays left: the payment prompt, whose button asks for the purchase tab
        watch(5, 6)
        tap(2) { ShadowDialog.getLatestDialog() is GoToPaymentDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.go_to_payment_button).performClick()
        TestSupport.waitUntil { purchase() == 1 }
        assertEquals(null, started())

        // a subscriber plays it
        server.markPaid("tester", TestSupport.paidUntil().first)
        // The static paid status is set alongside the server's paid mark, so the app and the
        // server report the same state.
        UserInfo.mPaidStatus = "Purchased"
        tap(2) { shadowOf(activity).peekNextStartedActivity() != null }
        // Row 2 is clip 3, because 3, 2, 1 were bookmarked and the list shows 1, 2, 3.
        assertEquals(3, started().getIntExtra("videoId", 0))
    }
}
