/*
 * Drives the feed page of the main screen under Robolectric against the stub server. showFeed
 * hosts MainContentFragment in a one-page ViewPager and waits for its first rows to be laid out.
 * Tests reach rows, and the cards in the carousel and in tag rows, through row and card. They
 * check paging, the feed-order preference, the carousel's timer, sign-in prompts, the free-play
 * path into Step 1, the quiz launch and a Facebook sign-in. The lateinit fields are filled only by
 * showFeed, so row and carousel, and the field reads in the tests, need it to run first.
 */
package com.branovio.seodang

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.statics.UserInfo
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainContentFragmentTest {
    /**
     * The controller is kept so the timer test can take the activity through pause, stop and
     * destroy.
     */
    private lateinit var host: ActivityController<FragmentActivity>
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: MainContentFragment
    private lateinit var feed: RecyclerView

    @Before fun setUp() = startTagScreens()

    /** Page 0 of the main screen, hosted in a plain activity's pager as KornMain hosts it, with its first page of rows. */
    private fun showFeed() {
        // setup() creates, starts and resumes the activity and returns the controller that drives
        // its later lifecycle.
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        activity = host.get()
        val pager = ViewPager(activity).apply { id = View.generateViewId() }
        activity.setContentView(pager)
        fragment = MainContentFragment_.builder().build()
        pager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = fragment
            override fun getCount() = 1
        }
        // Waits first for the fragment's data, then for the RecyclerView to lay out at least one
        // child.
        TestSupport.waitUntil { fragment.feedItems.isNotEmpty() }
        feed = activity.findViewById(R.id.main_content_recyclerview)
        TestSupport.waitUntil { feed.childCount > 0 }
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
     * helper scrolls there first and polls until the holder exists.
     */
    private fun row(position: Int): RecyclerView.ViewHolder {
        feed.scrollToPosition(position)
        TestSupport.waitUntil { feed.findViewHolderForAdapterPosition(position) != null }
        return feed.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Row 0 must be the carousel; the cast fails the test if it is another holder type.
     */
    private fun carousel() = (row(0) as MainContentFragment.BigContentViewHolder).bigContentRecyclerView

    /**
     * Only works for a position already laid out; any other position fails on the !!.
     */
    private fun card(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun cardText(list: RecyclerView, position: Int, id: Int) = card(list, position).findViewById<TextView>(id).text.toString()

    /**
     * Builds one event at (20, 20) with zero down and event times and sends it straight to the
     * view, without going through the page.
     */
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, 20f, 0))

    private fun ids(list: List<ObjectVideo>) = list.map { it.videoId }

    @Test
    fun showsTheServersRowsAndLoadsTheNextPageAtTheEnd() {
        TestSupport.server()
        showFeed()
        // The first page has ten rows: carousel, quiz, spacer, then tag and item rows.
        assertEquals(listOf(FEED_MAIN_TYPE_TOP, FEED_MAIN_TYPE_QUIZ, FEED_MAIN_TYPE_SPACE, FEED_MAIN_TYPE_TAG, FEED_MAIN_TYPE_TAG,
            FEED_MAIN_TYPE_ITEM, FEED_MAIN_TYPE_TAG, FEED_MAIN_TYPE_TAG, FEED_MAIN_TYPE_ITEM, FEED_MAIN_TYPE_TAG), fragment.feedItems.map { it.type })

        // the carousel: the first five clips, each card with its focus sentence over its English line
        val top = carousel()
        assertEquals(listOf(1, 2, 3, 4, 5), ids(fragment.feedItems[0].videoList))
        assertEquals(5, top.adapter!!.itemCount)
        assertEquals("아니요, 차가운 걸로 주세요.\nNo, an iced one, please.", cardText(top, 0, R.id.bigContent_korean_subtitle))

        // a tag row: its title and the tag's clips as small cards
        val greeting = row(4) as MainContentFragment.TagContentViewHolder
        assertEquals("greeting", greeting.title.text.toString())
        assertEquals(2, greeting.smallContentRecyclerView.adapter!!.itemCount)
        // substringBefore keeps only the first line of the card's text.
        assertEquals("저는 민수라고 합니다.", cardText(greeting.smallContentRecyclerView, 0, R.id.smallContent_korean_subtitle).substringBefore("\n"))
        // Small cards hide their English line entirely (GONE).
        assertEquals(View.GONE, card(greeting.smallContentRecyclerView, 0).findViewById<View>(R.id.smallContent_english_subtitle).visibility)

        // the last row fully shown asks for the next page (after the listener's half second), once
        // however often it is shown meanwhile
        row(9)
        // Showing row 9, going back to row 0 and showing row 9 again must still lead to a single
        // page request.
        row(0)
        row(9)
        // Runs the main-looper tasks due within the half second, including the delayed request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The next page adds six rows, so the count goes from 10 to 16 and pageNum reads 1.
        TestSupport.waitUntil { fragment.feedItems.size == 16 }
        assertEquals(1, fragment.pageNum)
        assertEquals(16, feed.adapter!!.itemCount)
        assertEquals("drama", (row(13) as MainContentFragment.TagContentViewHolder).title.text.toString())
        // The last row of the new page is a spacer.
        assertEquals(FEED_MAIN_TYPE_SPACE, feed.adapter!!.getItemViewType(15))
    }

    @Test
    fun theFeedOrderSettingAsksForTheNewestClipsFirst() {
        TestSupport.server()
        // commit writes synchronously, so the preference is stored before the fragment reads it.
        TestSupport.context.getSharedPreferences("reverseFeed", Context.MODE_PRIVATE).edit().putBoolean("reverseFeed", true).commit()
        showFeed()
        // With the preference set, the carousel gets 8, 3, 6, 5, 1 instead of the 1 to 5 that the
        // first test sees.
        assertEquals(listOf(8, 3, 6, 5, 1), ids(fragment.feedItems[0].videoList))
    }

    @Test
    fun theCarouselTurnsOnItsTimerHoldsWhileTouchedAndStopsWithThePage() {
        TestSupport.server()
        showFeed()
        val top = carousel()
        val adapter = feed.adapter as MainContentFragment.FeedAdapter
        // One timer is running for the carousel once it is shown.
        assertEquals(1, fragment.timerList.size)
        // java.util.Timer runs on its own thread: wait for its 3.5 s turn
        TestSupport.waitUntil { adapter.bigItemScrollPosition == 1 }
        // Runs a second of main-looper work so that the scroll for the turn completes and card 1
        // is fully visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, (top.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())

        // A touch marks the carousel as held and cancels its timer; sleeping past a whole turn
        // then leaves the position unchanged.
        touch(top, MotionEvent.ACTION_DOWN)
        assertTrue(adapter.bigItemTouched)
        assertTrue(fragment.timerList.isEmpty())
        Thread.sleep(4000)
        TestSupport.waitUntil { true }
        assertEquals(1, adapter.bigItemScrollPosition)

        // Lifting the finger schedules a fresh timer.
        touch(top, MotionEvent.ACTION_UP)
        assertEquals(1, fragment.timerList.size)
        // each turn is made on the main thread
        Thread.sleep(3700)
        // Right after the sleep the position is still 1, because the change is made by main-thread
        // work rather than on the timer thread; it reaches 2 only during the wait.
        assertEquals(1, adapter.bigItemScrollPosition)
        TestSupport.waitUntil { adapter.bigItemScrollPosition == 2 }

        // a gesture that the page takes over ends in a cancel, which also lets the carousel turn on
        touch(top, MotionEvent.ACTION_DOWN)
        // A cancel clears bigItemTouched and restarts the timer, as a lifted finger does.
        touch(top, MotionEvent.ACTION_CANCEL)
        assertFalse(adapter.bigItemTouched)
        assertEquals(1, fragment.timerList.size)

        // Tearing down the activity must cancel the timer: the list is empty, and four seconds
        // later the position is still 2.
        host.pause().stop().destroy()
        assertTrue(fragment.timerList.isEmpty())
        Thread.sleep(4000)
        assertEquals(2, adapter.bigItemScrollPosition)
    }

    @Test
    fun aSignedOutTapOnACardOrTheQuizOpensTheSignInDialog() {
        TestSupport.server()
        showFeed()
        card(carousel(), 0).performClick()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is SignInDialog }
        // The fragment's signInDialog must be the dialog Robolectric saw last.
        val dialog = fragment.signInDialog!!
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(dialog.isShowing)

        // the quiz needs a user too; a new request replaces the open dialog
        (row(1) as MainContentFragment.QuizViewHolder).startButton.performClick()
        TestSupport.waitUntil { fragment.signInDialog !== dialog }
        assertFalse(dialog.isShowing)
        assertTrue(fragment.signInDialog!!.isShowing)
        // Signed out, neither tap starts an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aSignedInTapOffersTheFreePlayThatStartsStep1WithTheClip() {
        TestSupport.signIn(TestSupport.server())
        showFeed()
        // Taps a card, waits for the free-play offer, presses watch and returns the intent that
        // was started, or null if none.
        fun play(list: RecyclerView, position: Int): Intent {
            card(list, position).performClick()
            TestSupport.waitUntil { ShadowDialog.getLatestDialog() is OnceVideoDialog }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.once_video_watch_button).performClick()
            return shadowOf(activity).nextStartedActivity
        }

        val greeting = (row(4) as MainContentFragment.TagContentViewHolder).smallContentRecyclerView
        // The second small card in the greeting row is clip 7; its times must reach Step 1
        // unchanged, so the comparisons below use a delta of 0.
        val clip = fragment.feedItems[4].videoList[1]
        val step1 = play(greeting, 1)
        assertEquals(PlayVideoWithSubtitleActivity_::class.java.name, step1.component!!.className)
        assertEquals(7, step1.getIntExtra("videoId", 0))
        assertEquals("Mb9wE7qT5nU", step1.getStringExtra("youtubeVideoId"))
        assertEquals("나 거의 다 왔어.", step1.getStringExtra("focusKoreanSub"))
        // Step 3 builds its blocks from focusVB
        assertEquals("na geoui da wasseo.", step1.getStringExtra("focusVB"))
        assertEquals("/api/v1/subtitle/7", step1.getStringExtra("subtitleLink"))
        assertEquals(clip.endTime, step1.getDoubleExtra("endTime", -1.0), 0.0)
        assertEquals(clip.focusSub.vpos, step1.getDoubleExtra("focusStartTime", -1.0), 0.0)
        assertEquals(clip.focusSub.vend, step1.getDoubleExtra("focusEndTime", -1.0), 0.0)

        // reset drops the earlier dialogs, so the wait below sees only the new offer.
        ShadowDialog.reset()
        val fromCarousel = play(carousel(), 1)
        // Carousel card 1 is clip 2, since the carousel holds clips 1 to 5.
        assertEquals(2, fromCarousel.getIntExtra("videoId", 0))
        assertEquals("jeoneun minsurago hamnida.", fromCarousel.getStringExtra("focusVB"))
    }

    @Test
    fun theQuizRowOpensTheQuizWithItsClips() {
        TestSupport.signIn(TestSupport.server())
        showFeed()
        val quizRow = row(1) as MainContentFragment.QuizViewHolder
        assertEquals("Daily quiz", quizRow.title.text.toString())
        // Signed in, the start button opens the quiz directly, with no sign-in dialog.
        quizRow.startButton.performClick()

        val quiz = shadowOf(activity).nextStartedActivity
        assertEquals(QuizActivity_::class.java.name, quiz.component!!.className)
        assertTrue(quiz.getBooleanExtra("isQuiz", false))
        val clips = quiz.getParcelableArrayListExtra<ObjectVideo>("quizList")!!
        assertEquals(3, clips.size)
        // The quiz gets row 1's three clips in feed order and starts at position 0 with no start
        // date and no answers.
        assertEquals(ids(fragment.feedItems[1].videoList), ids(clips))
        assertEquals(0, quiz.getIntExtra("quizPosition", -1))
        assertEquals(clips[0].focusSub.koreanSub, quiz.getStringExtra("focusKoreanSub"))
        assertEquals(clips[0].focusSub.koreanVB, quiz.getStringExtra("focusVB"))
        assertEquals(0L, quiz.getLongExtra("firstQuizStartDate", -1))
        assertTrue(quiz.getStringArrayListExtra("quizUserAnswerList")!!.isEmpty())
    }

    @Test
    fun aFacebookSignInFromTheFeedJoinsThroughFirebaseAndTheServer() {
        val server = TestSupport.server()
        // Counts success_login broadcasts from this point; loggedIn() returns the count.
        val loggedIn = TestSupport.broadcasts("success_login")
        showFeed()
        card(carousel(), 0).performClick()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is SignInDialog }
        fragment.signInDialog!!.findViewById<View>(R.id.sns_login_facebook_layout).performClick()
        TestSupport.finishFacebookLogin(activity, "10002", "Jiwoo", "Park")

        TestSupport.waitUntil { loggedIn() == 1 }
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Jiwoo Park", UserInfo.mNickname)
        assertEquals(user.uid, UserInfo.mUserId)
        assertEquals("Facebook", TestSupport.context.getSharedPreferences("userType", Context.MODE_PRIVATE).getString("preferUserType", null))
        // The token stored in UserInfo must equal what the stub server's join gives for this uid
        // with empty extra fields.
        assertEquals(server.join(user.uid, "", ""), UserInfo.mToken)
        assertEquals("https://graph.facebook.com/10002/picture?type=large", fragment.snsUserImagePath)
        assertFalse(fragment.signInDialog!!.isShowing)
        // The server's device record for the user is written after login, so it is polled.
        TestSupport.waitUntil { server.device(user.uid).isNotEmpty() }
    }
}
