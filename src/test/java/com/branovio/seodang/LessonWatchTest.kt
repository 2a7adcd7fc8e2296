/*
 * Tests of Step 1 and Step 2 on PlayVideoWithSubtitleActivity_ and DetailSubTitleActivity_, driven
 * by the main looper's clock. advance moves time forward. The tests then read the seconds the
 * player reports, the subtitle rows, the icons' drawable resources, the intents started and the
 * server's stage, history and bookmark records. setUp signs in as tester and marks the Step 1
 * overlay as seen. tearDown ends the activity's lifecycle after each test.
 */
package com.branovio.seodang

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer
import java.time.Duration

/** Step 1 (watch with subtitles) and Step 2 (study every sentence) of clip 1 of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LessonWatchTest {
    private lateinit var server: ApiServer
    private val context: Context get() = TestSupport.context
    /**
     * This is held so tearDown can pause, stop and destroy the activity. It stays null in tests
     * that never call step1.
     */
    private var controller: ActivityController<PlayVideoWithSubtitleActivity_>? = null

    @Before
    fun setUp() {
        server = TestSupport.server()
        TestSupport.signIn(server)
        // the first-run overlays were seen: Step 1 plays at once
        context.getSharedPreferences("playVideoFlag", 0).edit().putBoolean("playVideoFlag", false).commit()
    }

    @After
    fun tearDown() {
        // The null check skips teardown when no activity was built.
        controller?.pause()?.stop()?.destroy()
    }

    /** Step 1 as the lists open it: clip 1 (lines at 0, 4, 8 and 12 s, focus line at 8 s), its subtitles loaded. */
    private fun step1(stageLevel: Int = 0): PlayVideoWithSubtitleActivity_ {
        // The clip runs from 0 to 16 s and its focus line from 8 to 12 s. stageLevel is passed
        // through, so a test can start from a later stage.
        val intent = PlayVideoWithSubtitleActivity_.intent(context).youtubeVideoId("kF3x9QbT2mA").videoId(1)
            .focusKoreanSub("아니요, 차가운 걸로 주세요.").focusVB("aniyo, chagaun geollo juseyo.")
            .subtitleLink("/api/v1/subtitle/1").startTime(0.0).endTime(16.0)
            .focusStartTime(8.0).focusEndTime(12.0).isBookmark(false).stageLevel(stageLevel).get()
        controller = Robolectric.buildActivity(PlayVideoWithSubtitleActivity_::class.java, intent).setup()
        val activity = controller!!.get()
        // Four rows mean the subtitle file at subtitleLink has been fetched and parsed. Every test
        // relies on those rows before advancing the clock.
        TestSupport.waitUntil { activity.currentSubTitleRecyclerView.adapter?.itemCount == 4 }
        return activity
    }

    /**
     * This runs the main-looper tasks due within the given time. The player's reported seconds
     * advance with it, which is how the tests move through the clip.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun currentRow(activity: PlayVideoWithSubtitleActivity): PlayVideoWithSubtitleActivity.CurrentSubTitleAdapter.CurrentSubTitleViewHolder {
        val list = activity.currentSubTitleRecyclerView
        // The first fully visible row is taken as the line now playing, because the list keeps
        // that line in view.
        val position = (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        return list.findViewHolderForAdapterPosition(position) as PlayVideoWithSubtitleActivity.CurrentSubTitleAdapter.CurrentSubTitleViewHolder
    }

    @Test
    fun currentLineFollowsThePlayersClock() {
        val activity = step1()
        // At 1 s the first line (0 to 4 s) is current. After 4000 ms more, at 5 s, the second line
        // is current. At 9 s it is the focus line, drawn in the focus colour.
        advance(1000)
        assertEquals("아메리카노 한 잔 주세요.", currentRow(activity).koreanSubTitleTextView.text.toString())
        assertEquals("amerikano han jan juseyo.", currentRow(activity).pronunciationSubTitleTextView.text.toString())
        assertEquals("One americano, please.", currentRow(activity).globalSubTitleTextView.text.toString())
        advance(4000)
        assertEquals("따뜻한 거 드릴까요?", currentRow(activity).koreanSubTitleTextView.text.toString())
        // the next list shows the line's words
        val next = activity.nextSubTitleRecyclerView
        val words = next.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.not_current_subtitle_textview)
        assertEquals("따뜻하다: to be warm, 드리다: to give (polite)", words.text.toString())
        advance(4000)
        assertEquals("아니요, 차가운 걸로 주세요.", currentRow(activity).koreanSubTitleTextView.text.toString())
        assertEquals(context.getColor(R.color.focus_content_korean_text_color), currentRow(activity).koreanSubTitleTextView.currentTextColor)
    }

    @Test
    fun firstVisitPostsStageOne() {
        step1()
        // Opening Step 1 at stage 0 posts stage 1 for clip 1, and the user's history holds a
        // single 1.
        TestSupport.waitUntil { server.stage("tester", 1) == 1 }
        assertEquals(listOf(1), server.history("tester"))
    }

    @Test
    fun focusLinePlaysThreeTimesThenTheClipStopsAtItsEnd() {
        val activity = step1()
        val seconds = ArrayList<Float>()
        activity.playerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) { seconds.add(second) }
        })
        advance(30000)
        // A rewind is any pair of consecutive reports where the later second is smaller. The first
        // pass plus two rewinds from 12.0 to 8.1 make three plays of the 8 to 12 s focus line.
        val rewinds = seconds.zipWithNext().filter { (a, b) -> b < a }
        assertEquals(listOf(12.0f to 8.1f, 12.0f to 8.1f), rewinds)
        // After the third play the clip runs to its 16 s end and stops, and the button shows the
        // play icon again.
        assertTrue(seconds.last() in 16.0f..16.1f)
        assertFalse(activity.isPlaying)
        assertEquals(R.drawable.icon_play_242x242, drawableId(activity.playPauseButton))
    }

    @Test
    fun repeatLoopsTheLineThatIsPlaying() {
        val activity = step1()
        // At 5 s the second line (4 to 8 s) is playing, so repeat must keep every later report
        // between 4.0 and 8.1. At least two reports below 4.5 show that playback went back to the
        // line's start.
        advance(5000)
        activity.findViewById<View>(R.id.change_repeat_layout).performClick()
        assertEquals(R.drawable.view_icon_repeat_on, drawableId(activity.repeatImageView))
        val seconds = ArrayList<Float>()
        activity.playerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) { seconds.add(second) }
        })
        advance(10000)
        assertTrue(seconds.all { it in 4.0f..8.1f })
        assertTrue(seconds.count { it < 4.5f } >= 2)
    }

    @Test
    fun subtitleModeCyclesKoreanAndEnglishKoreanAndNone() {
        context.getSharedPreferences("turnOffRomanization", 0).edit().putBoolean("turnOffRomanization", true).commit()
        val activity = step1()
        advance(1000)
        val modeButton = activity.findViewById<View>(R.id.change_subtitle_layout)
        // Each tap moves to the next mode. First comes Korean only, with one of three rows
        // visible. Next is no captions, with the hide-caption image showing. Last is Korean and
        // English, with all three rows visible.
        modeButton.performClick()
        // The 100 ms advance lets the current row rebind before the test reads it.
        advance(100)
        var row = currentRow(activity)
        assertEquals(R.drawable.view_icon_cation_kor, drawableId(activity.subTitleStateImageView))
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), visibilities(row))
        modeButton.performClick()
        advance(100)
        row = currentRow(activity)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), visibilities(row))
        assertEquals(View.VISIBLE, row.hideCaptionImageView.visibility)
        modeButton.performClick()
        advance(100)
        assertEquals(R.drawable.view_icon_cation_kor_eng, drawableId(activity.subTitleStateImageView))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), visibilities(currentRow(activity)))
    }

    @Test
    fun bookmarkTogglesOnTheServerAndTheIcon() {
        val activity = step1()
        // The icon starts unfilled because the intent passed isBookmark false. Each tap flips the
        // server's bookmark list and the icon, and waitUntil covers the round trip.
        assertEquals(R.drawable.bottom_icon_bookmark, drawableId(activity.toolbarIcon))
        activity.toolbarIcon.performClick()
        TestSupport.waitUntil { activity.isBookmark }
        assertEquals(listOf(1), server.bookmarks("tester"))
        assertEquals(R.drawable.bottom_icon_bookmark_f, drawableId(activity.toolbarIcon))
        activity.toolbarIcon.performClick()
        TestSupport.waitUntil { !activity.isBookmark }
        assertEquals(emptyList<Int>(), server.bookmarks("tester"))
    }

    @Test
    fun aBookmarkReplyThatIsNotJsonOffersARetry() {
        val activity = step1()
        // A 500 reply with an HTML body cannot be read as JSON. The activity must hide its loading
        // dialog and show an AlertDialog whose positive button retries.
        server.answer("POST /api/v1/video/1/bookmark", 500, "<html>Internal Server Error</html>")
        activity.toolbarIcon.performClick()
        TestSupport.waitUntil { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
        assertFalse(activity.loadingDialog!!.isShowing)
        // With that answer replaced, the retry from the dialog's positive button succeeds and clip
        // 1 ends up bookmarked.
        server.answer("POST /api/v1/video/1/bookmark", 0, null)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { activity.isBookmark }
        assertEquals(listOf(1), server.bookmarks("tester"))
    }

    @Test
    fun goToOriginalOpensTheClipInYouTubeOnceConfirmed() {
        val activity = step1()
        advance(1000)
        // After the tap, the go-to-original button is visible. Confirming its dialog starts a VIEW
        // intent for the clip's link aimed at the YouTube app package. It also stores youtubeUsed
        // in the contentsUseLog preferences.
        activity.clickPlayButton()
        advance(100)
        assertEquals(View.VISIBLE, activity.goToOriginalVideo.visibility)
        activity.goToOriginalVideo.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance(100)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://youtu.be/kF3x9QbT2mA", intent.dataString)
        assertEquals("com.google.android.youtube", intent.`package`)
        assertTrue(context.getSharedPreferences("contentsUseLog", 0).getBoolean("youtubeUsed", false))
    }

    @Test
    fun firstRunOverlayShowsOnceAndItsCloseStartsPlaying() {
        // Clearing playVideoFlag makes this a first run. The overlay shows and playback waits
        // until it is closed, after which the flag is stored as false.
        context.getSharedPreferences("playVideoFlag", 0).edit().clear().commit()
        val activity = step1()
        advance(1000)
        assertEquals(View.VISIBLE, activity.tutorialBackgroundLayout.visibility)
        assertFalse(activity.isPlaying)
        activity.findViewById<View>(R.id.close_tutorial_image).performClick()
        advance(1000)
        assertEquals(View.GONE, activity.tutorialBackgroundLayout.visibility)
        assertTrue(activity.isPlaying)
        assertFalse(context.getSharedPreferences("playVideoFlag", 0).getBoolean("playVideoFlag", true))
    }

    @Test
    fun nextOpensStepTwoWhereARowOpensItsPlayerAndWords() {
        val activity = step1()
        advance(1000)
        // Next starts DetailSubTitleActivity_. That intent is built into a real activity, so Step
        // 2 runs with exactly what Step 1 passed.
        activity.nextButton.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DetailSubTitleActivity_::class.java.name, intent.component!!.className)
        val step2 = Robolectric.buildActivity(DetailSubTitleActivity_::class.java, intent).setup().get()
        advance(100)
        val list = step2.detailSubTitleRecyclerView
        assertEquals(4, list.adapter!!.itemCount)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as DetailSubTitleActivity.DetailSubTitleAdapter.DetailSubTitleViewHolder
        // In Step 2 the Korean line's spaces are no-break spaces (U+00A0), so the expected text
        // uses them too.
        assertEquals("따뜻한\u00A0거\u00A0드릴까요?", row(1).detailKoreanSubTitle.text.toString())
        assertEquals("Would you like it hot?", row(1).detailEnglishSubTitle.text.toString())

        // Tapping a row shows its hidden layout. Child 0 holds the row's own player and child 1
        // holds the word glosses.
        row(1).itemView.performClick()
        advance(1000)
        val hidden = row(1).hiddenLayout
        assertEquals(View.VISIBLE, hidden.visibility)
        val rowPlayer = hidden.getChildAt(0) as YouTubePlayerView
        assertEquals("따뜻하다: to be warm, 드리다: to give (polite)", (hidden.getChildAt(1) as TextView).text.toString())
        // the row's own player loops the line, 4 s to 8 s
        val seconds = ArrayList<Float>()
        rowPlayer.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) { seconds.add(second) }
        })
        // More than 20 reports in 6 s rule out a player that reported nothing, which would pass
        // the range check on an empty list.
        advance(6000)
        assertTrue(seconds.all { it in 4.0f..8.1f } && seconds.size > 20)
        // a tap on another row closes this one
        list.scrollToPosition(2)
        advance(100)
        row(2).itemView.performClick()
        advance(1000)
        assertEquals(View.GONE, row(1).hiddenLayout.visibility)
        assertEquals(View.VISIBLE, row(2).hiddenLayout.visibility)
        // the closed row's player is released
        assertFalse(rowPlayer.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {}))
        assertFalse(step2.detailSubTitleAdapter!!.playerList.containsKey(1))
    }

    @Test
    fun stepTwoRaisesTheStageAndHandsTheFocusLineToThePractice() {
        // Starting from stage 1, opening Step 2 raises the stage to 2 in the activity and on the
        // server for clip 1.
        val activity = step1(stageLevel = 1)
        advance(1000)
        activity.nextButton.performClick()
        val step2 = Robolectric.buildActivity(DetailSubTitleActivity_::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        TestSupport.waitUntil { step2.stageLevel == 2 }
        assertEquals(2, server.stage("tester", 1))
        step2.findViewById<View>(R.id.close_tutorial_image).performClick()
        step2.nextButton.performClick()
        // The practice intent carries the focus line's text and romanization, its 8 to 12 s range
        // as startTime and endTime, and the raised stage 2.
        val practice = shadowOf(step2).nextStartedActivity
        assertEquals(QuizActivity_::class.java.name, practice.component!!.className)
        assertEquals("아니요, 차가운 걸로 주세요.", practice.getStringExtra("focusKoreanSub"))
        assertEquals("aniyo, chagaun geollo juseyo.", practice.getStringExtra("focusVB"))
        assertEquals(8.0, practice.getDoubleExtra("startTime", 0.0), 0.0)
        assertEquals(12.0, practice.getDoubleExtra("endTime", 0.0), 0.0)
        assertEquals(2, practice.getIntExtra("stageLevel", 0))
    }

    private fun visibilities(row: PlayVideoWithSubtitleActivity.CurrentSubTitleAdapter.CurrentSubTitleViewHolder) =
        listOf(row.koreanSubTitleTextView.visibility, row.pronunciationSubTitleTextView.visibility, row.globalSubTitleTextView.visibility)

    /**
     * createdFromResId gives the drawable resource the ImageView was set from, so the tests can
     * compare icons by resource id.
     */
    private fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId
}
