/*
 * Opens QuizResultActivity_ for a finished two-item quiz and checks the score, the elapsed time
 * and the rows for each sentence. It also checks the chart of recent results and replaying a
 * sentence in ReviewQuizDialog. results() fetches clips 1 and 2 from the server, answers the first
 * with its own sentence and the second in a wrong order, and sets the start time 75 seconds in the
 * past. The activity fills its views after its server work, so the helper waits for the score text
 * and then runs 100 ms of posted work.
 */
package com.branovio.seodang

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.branovio.seodang.Dialog.ReviewQuizDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.network.ServerApiManagerClass.ServerApi
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import okhttp3.OkHttpClient
import org.json.JSONObject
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
import stubserver.ApiServer
import java.time.Duration
import java.time.LocalDate
import java.util.Date

/** The daily quiz's results: score, time, the chart of the last results, replaying a sentence. */
@RunWith(RobolectricTestRunner::class)
class QuizResultTest {
    private lateinit var server: ApiServer
    private lateinit var token: String
    private val context: Context get() = TestSupport.context

    @Before
    fun setUp() {
        server = TestSupport.server()
        token = TestSupport.signIn(server)
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the request synchronously and returns the body text; a missing body makes the !! fail.
     */
    private fun execute(request: okhttp3.Request) = OkHttpClient().newCall(request).execute().body()!!.string()

    private fun video(id: Int) = ObjectVideo(JSONObject(execute(ServerApiManagerClass.getRequestVideoState(ServerApi.VIDEO, token, "$id"))))

    /** A finished quiz of clips 1 and 2: the first sentence answered right, the second wrong. */
    private fun results(): QuizResultActivity_ {
        val quizList = arrayListOf(video(1), video(2))
        val answers = arrayListOf(quizList[0].focusSub.koreanSub, "민수라고 저는 합니다.")
        val intent = QuizResultActivity_.intent(context).quizList(quizList).quizUserAnswerList(answers)
            .firstQuizStartDate(Date().time - 75_000).get()
        val activity = Robolectric.buildActivity(QuizResultActivity_::class.java, intent).setup().get()
        TestSupport.waitUntil { activity.correctScoreText.text.isNotEmpty() }
        advance(100)
        return activity
    }

    @Test
    fun scoreAndTimeOfTheFinishedQuiz() {
        val activity = results()
        // One of two correct gives 50.
        assertEquals("50", activity.correctScoreText.text.toString())
        assertTrue(activity.takeTimeText.text.toString(), activity.takeTimeText.text.matches(Regex("01:1\\d\\.\\d{3}")))
        val rows = activity.sentenceRecyclerview
        assertTrue(rows.findViewHolderForAdapterPosition(0) is QuizResultActivity.SentenceAdapter.CorrectSentenceViewHolder)
        val wrong = rows.findViewHolderForAdapterPosition(1) as QuizResultActivity.SentenceAdapter.IncorrectSentenceViewHolder
        // The user's answer is shown with no-break spaces (U+00A0) between words, and the row
        // number counts from 1.
        assertEquals("민수라고\u00A0저는\u00A0합니다.", wrong.userAnswer.text.toString())
        assertEquals("2", wrong.quizNum.text.toString())
    }

    @Test
    fun chartHoldsTheLastTenResultsOldestFirstWithTheNewestHighlighted() {
        // eleven earlier quizzes of sentence 101, answered right on every third
        for (i in 0 until 11) {
            // Loop indexes 0, 3, 6 and 9 post the right answer and the rest post a wrong one. The
            // posts go straight to the server with the stored token.
            val answer = if (i % 3 == 0) "아메리카노 한 잔 주세요." else "틀렸어요"
            execute(ServerApiManagerClass.getRequestPost(ServerApi.QUIZ,
                hashMapOf<String, Any>("answer" to arrayListOf(answer), "subtitleId" to arrayListOf("101"))))
        }
        val activity = results()
        val set = activity.chart.data.getDataSetByIndex(0)
        // The expected ten values are loop quizzes 1 to 10: quiz 0, the oldest, falls out, and
        // quizzes 3, 6 and 9 score 100, giving 0,0,100,0,0,100,0,0,100,0.
        assertEquals((1 until 11).map { if (it % 3 == 0) 100f else 0f }, (0 until set.entryCount).map { set.getEntryForIndex(it).y })
        val today = LocalDate.now()
        // The last point, index 9, is labelled with today's date as MM/dd.
        assertEquals(String.format("%02d/%02d", today.monthValue, today.dayOfMonth), activity.chart.xAxis.valueFormatter.getFormattedValue(9f))
        // Only the newest point uses nice_blue; the nine before it use graphColor.
        assertEquals(context.getColor(R.color.nice_blue), set.getColor(9))
        assertTrue((0 until 9).all { set.getColor(it) == context.getColor(R.color.graphColor) })
        assertEquals(100f, activity.chart.axisLeft.axisMaximum)
    }

    @Test
    fun aRowReplaysItsSentenceFromItsStartToItsEnd() {
        val activity = results()
        // Opens the review dialog for row 1, which shows the correct order of that sentence.
        activity.sentenceRecyclerview.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.whole_layout).performClick()
        advance(100)
        val dialog = ShadowDialog.getLatestDialog() as ReviewQuizDialog
        assertEquals("저는 민수라고 합니다.", dialog.findViewById<TextView>(R.id.correct_text).text.toString())
        val seconds = ArrayList<Float>()
        // Collects every second the dialog's player reports from now on.
        dialog.playerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) { seconds.add(second) }
        })
        advance(500)
        assertTrue(dialog.isPlaying)
        advance(5000)
        assertFalse(dialog.isPlaying)
        // Playback runs from 8.1 s to 12.0 s and then stops by itself.
        assertEquals(8.1f, seconds.first(), 0.001f)
        assertEquals(12.0f, seconds.last(), 0.001f)
        dialog.playButtonLayout.performClick()
        advance(500)
        assertTrue(dialog.isPlaying)
        // Playing again restarts from the sentence start; 500 ms later the last second reported is
        // 8.5.
        assertEquals(8.5f, seconds.last(), 0.001f)
        dialog.closeButton.performClick()
        assertFalse(dialog.isShowing)
        // the closed dialog's player plays no more
        val heard = seconds.size
        advance(1000)
        // After the dialog closes, no further seconds are reported over the next 1000 ms.
        assertEquals(heard, seconds.size)
    }
}
