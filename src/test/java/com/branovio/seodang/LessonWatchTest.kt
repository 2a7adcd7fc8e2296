package com.branovio.seodang

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branovio.seodang.ObjectModel.ObjectFocusSub
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.ApiServer
import java.time.Duration

/** Step 1 (watch with subtitles) and Step 2 (study every sentence) of clip 1 of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LessonWatchTest {
    private lateinit var server: ApiServer
    private val context: Context get() = TestSupport.context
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
        controller?.pause()?.stop()?.destroy()
    }

    /** Step 1 as the lists open it: clip 1 (lines at 0, 4, 8 and 12 s, focus line at 8 s), its subtitles loaded. */
    private fun step1(stageLevel: Int = 0): PlayVideoWithSubtitleActivity_ {
        val intent = PlayVideoWithSubtitleActivity_.intent(context).youtubeVideoId("kF3x9QbT2mA").videoId(1)
            .focusKoreanSub("아니요, 차가운 걸로 주세요.").focusVB("aniyo, chagaun geollo juseyo.")
            .subtitleLink("/api/v1/subtitle/1").startTime(0.0).endTime(16.0)
            .focusStartTime(8.0).focusEndTime(12.0).isBookmark(false).stageLevel(stageLevel).get()
        controller = Robolectric.buildActivity(PlayVideoWithSubtitleActivity_::class.java, intent).setup()
        val activity = controller!!.get()
        TestSupport.waitUntil { activity.currentSubTitleRecyclerView.adapter?.itemCount == 4 }
        return activity
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun currentRow(activity: PlayVideoWithSubtitleActivity): PlayVideoWithSubtitleActivity.CurrentSubTitleAdapter.CurrentSubTitleViewHolder {
        val list = activity.currentSubTitleRecyclerView
        val position = (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        return list.findViewHolderForAdapterPosition(position) as PlayVideoWithSubtitleActivity.CurrentSubTitleAdapter.CurrentSubTitleViewHolder
    }

    @Test
    fun currentLineFollowsThePlayersClock() {
        val activity = step1()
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
}
