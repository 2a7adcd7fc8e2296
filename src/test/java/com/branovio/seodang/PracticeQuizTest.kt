/*
 * Exercises QuizActivity_ in two modes. One is a single practice step opened with a sentence, its
 * romanization and clip times; the other is a quiz opened with a list of ObjectVideo and a
 * position. Each test signs in against TestSupport.server() and clears quizFlag, builds the
 * activity from its generated intent builder and waits for its player. It then taps word blocks by
 * their Korean text and advances the main looper's clock so that delayed steps such as popups and
 * the clip end run. Outcomes are read from the activity's views and fields and from the server's
 * stage, rating and quiz stats for user "tester". Clips 1 and 2 are fetched from the server by
 * video().
 */
package com.branovio.seodang

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.network.ServerApiManagerClass.ServerApi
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

/** Step 3 (rebuild the focus sentence from word blocks) and the daily quiz, on the stand-in server's clips. */
@RunWith(RobolectricTestRunner::class)
class PracticeQuizTest {
    private lateinit var server: ApiServer
    private lateinit var token: String
    private val context: Context get() = TestSupport.context

    @Before
    fun setUp() {
        server = TestSupport.server()
        token = TestSupport.signIn(server)
        // Reset before each test; none of the assertions read it.
        context.getSharedPreferences("quizFlag", 0).edit().putBoolean("quizFlag", false).commit()
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due in that span. The 3000
     * ms popup hide and the end of the clip depend on this.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Waits until the player exists, then runs 100 ms of posted work so that the word blocks are
     * laid out before any tap.
     */
    private fun ready(activity: QuizActivity_): QuizActivity_ {
        TestSupport.waitUntil { activity.player != null }
        advance(100)
        return activity
    }

    /** Step 3 of clip 1 as Step 2 opens it: "아니요, 차가운 걸로 주세요." from 8 s to 12 s. */
    private fun practice(stageLevel: Int = 1): QuizActivity_ {
        // The clip runs from 8.0 s to 12.0 s; stageLevel defaults to 1.
        val intent = QuizActivity_.intent(context).focusKoreanSub("아니요, 차가운 걸로 주세요.").youtubeVideoId("kF3x9QbT2mA")
            .focusVB("aniyo, chagaun geollo juseyo.").startTime(8.0).endTime(12.0).videoId(1).stageLevel(stageLevel).get()
        return ready(Robolectric.buildActivity(QuizActivity_::class.java, intent).setup().get())
    }

    private fun video(id: Int): ObjectVideo {
        val request = ServerApiManagerClass.getRequestVideoState(ServerApi.VIDEO, token, id.toString())
        // A synchronous call with the signed-in token; a missing body makes the !! fail.
        return ObjectVideo(JSONObject(OkHttpClient().newCall(request).execute().body()!!.string()))
    }

    /** Taps the unused word block whose Korean is [word]. */
    private fun tap(activity: QuizActivity, word: String) {
        val choices = activity.choiceView
        // Each tag is "korean\nromanization". Matching the part before the newline and requiring a
        // clickable item skips blocks already placed. If no unused block matches, first throws
        // NoSuchElementException.
        val position = activity.choiceStringTag.indices.first {
            // findViewHolderForAdapterPosition returns a holder only for items that are laid out,
            // hence the wait in ready.
            activity.choiceStringTag[it].split("\n")[0] == word && choices.findViewHolderForAdapterPosition(it)!!.itemView.isClickable
        }
        choices.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        advance(100)
    }

    private fun answerBlocks(activity: QuizActivity) =
        (0 until activity.answerView.childCount).map { activity.answerView.getChildAt(it) as TextView }

    /**
     * Gives the resource id the drawable was loaded from.
     */
    private fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun practiceTakesTheWordsInOrderAndRejectsAWrongOne() {
        val activity = practice()
        // Compared as a set, so the order of the blocks does not matter.
        assertEquals(setOf("아니요,\naniyo,", "차가운\nchagaun", "걸로\ngeollo", "주세요.\njuseyo."), activity.choiceStringTag.toSet())
        assertTrue(answerBlocks(activity).all { it.visibility == View.INVISIBLE })

        // In practice mode a word out of order is rejected: the try-again popup shows and no slot
        // is filled.
        tap(activity, "차가운")
        assertEquals(View.VISIBLE, activity.correctLayout.visibility)
        assertEquals(R.drawable.popup_please_try_again, drawableId(activity.correctImageView))
        assertTrue(answerBlocks(activity).all { it.visibility == View.INVISIBLE })
        advance(3000)
        assertEquals(View.GONE, activity.correctLayout.visibility)

        for (word in listOf("아니요,", "차가운", "걸로")) tap(activity, word)
        // Slots exist from the start, one per word, and become visible as they fill; after three
        // correct taps the fourth is still hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE), answerBlocks(activity).map { it.visibility })
        tap(activity, "주세요.")
        assertEquals(listOf("아니요,", "차가운", "걸로", "주세요."), answerBlocks(activity).map { it.text.toString() })
        assertEquals(View.VISIBLE, activity.correctLayout.visibility)
        assertEquals(R.drawable.popup_correct, drawableId(activity.correctImageView))
        // The single wrong tap is counted in contentsUseLog's quizWrongCount.
        assertEquals(1, context.getSharedPreferences("contentsUseLog", 0).getInt("quizWrongCount", 0))
    }

    @Test
    fun practiceAfterStepTwoRaisesTheStageToThree() {
        // No words are tapped, so the server's stage rises from opening with stageLevel 2, not
        // from solving.
        practice(stageLevel = 2)
        TestSupport.waitUntil { server.stage("tester", 1) == 3 }
    }

    private fun solvedPractice(): QuizActivity_ {
        val activity = practice()
        // Waits for the next clip to load so the offer dialog has a sentence to show.
        TestSupport.waitUntil { activity.nextVideoObject.videoUrl != "" }
        for (word in listOf("아니요,", "차가운", "걸로", "주세요.")) tap(activity, word)
        // 5000 ms is longer than the 4 s clip (8 s to 12 s), so its end fires.
        advance(5000)
        return activity
    }

    @Test
    fun solvedPracticeOffersTheNextClipWhenItsClipEnds() {
        val activity = solvedPractice()
        val next = activity.nextVideoObject
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The offer shows the next clip's sentence, and its button opens that clip with the next
        // clip's extras while this activity finishes.
        assertEquals(next.focusSub.koreanSub, dialog.findViewById<TextView>(R.id.next_video_sentence).text.toString())
        dialog.findViewById<View>(R.id.next_video_button).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QuizActivity_::class.java.name, started.component!!.className)
        assertEquals(next.videoUrl, started.getStringExtra("youtubeVideoId"))
        assertEquals(next.videoId, started.getIntExtra("videoId", 0))
        assertEquals(next.focusSub.koreanVB, started.getStringExtra("focusVB"))
        assertEquals(next.focusSub.vend, started.getDoubleExtra("endTime", 0.0), 0.0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingTheOfferAsksForARatingThatEndsTheLesson() {
        val activity = solvedPractice()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.next_video_close).performClick()
        val rating = ShadowDialog.getLatestDialog()
        val send = rating.findViewById<View>(R.id.rating_accept)
        // Send stays unclickable until a rating is set.
        assertFalse(send.isClickable)
        rating.findViewById<android.widget.RatingBar>(R.id.ratingBar).rating = 4f
        send.performClick()
        TestSupport.waitUntil { activity.isFinishing }
        // The 4 stars reach the server under clip 1, and the lesson activity finishes.
        assertEquals(4, server.rating("tester", 1))
    }

    /** A quiz item opened from [intent]: the previous item's Next, or for the first, the test as its starter. */
    private fun quizItem(intent: android.content.Intent) = ready(Robolectric.buildActivity(QuizActivity_::class.java, intent).setup().get())

    @Test
    fun quizOfTwoSentencesSubmitsBothAnswersAndOpensTheResults() {
        val quizList = arrayListOf(video(1), video(2))
        // Only the first item is built directly; each later item comes from the Intent the
        // previous one started.
        val first = quizItem(QuizActivity_.intent(context).isQuiz(true).quizList(quizList).quizPosition(0)
            .focusKoreanSub(quizList[0].focusSub.koreanSub).focusVB(quizList[0].focusSub.koreanVB).get())
        assertEquals("Quiz", first.findViewById<TextView>(R.id.sd_actionbar_title).text.toString())
        // Splitting on spaces gives four words; tapping all but the last leaves Next disabled.
        val words = "아니요, 차가운 걸로 주세요.".split(" ")
        for (word in words.dropLast(1)) tap(first, word)
        assertFalse(first.nextButton.isEnabled)   // until the sentence is complete
        tap(first, words.last())
        assertTrue(first.nextButton.isEnabled)
        first.nextButton.performClick()

        val second = quizItem(shadowOf(first).nextStartedActivity)
        // The last item's button reads Submit.
        assertEquals("Submit", second.nextButton.text.toString())
        // Tapped in the wrong order. In quiz mode a wrong order is accepted and only counts
        // against the score.
        for (word in listOf("민수라고", "저는", "합니다.")) tap(second, word)
        second.nextButton.performClick()
        // Submission is asynchronous, so the test waits for the started activity.
        TestSupport.waitUntil { shadowOf(second).peekNextStartedActivity() != null }

        val results = shadowOf(second).nextStartedActivity
        assertEquals(QuizResultActivity_::class.java.name, results.component!!.className)
        // Each answer is the tapped words joined with single spaces, in tap order.
        assertEquals(listOf("아니요, 차가운 걸로 주세요.", "민수라고 저는 합니다."), results.getStringArrayListExtra("quizUserAnswerList"))
        // The first item's start time is passed through every item to the results screen.
        assertEquals(first.firstQuizStartDate, results.getLongExtra("firstQuizStartDate", 0))
        assertTrue(first.firstQuizStartDate > 0)
        val stat = server.quizStats("tester", 10).getJSONObject(0)
        // One of the two answers was right.
        assertEquals(1 to 2, stat.getInt("correct") to stat.getInt("total"))
    }

    @Test
    fun aQuizSubmissionTheServerRefusesIsOfferedAgain() {
        val quizList = arrayListOf(video(2))
        val quiz = quizItem(QuizActivity_.intent(context).isQuiz(true).quizList(quizList).quizPosition(0)
            .focusKoreanSub(quizList[0].focusSub.koreanSub).focusVB(quizList[0].focusSub.koreanVB).get())
        for (word in listOf("저는", "민수라고", "합니다.")) tap(quiz, word)
        // The server refuses the submission with success false.
        server.answer("POST /api/v1/quiz", 200, "{\"success\":false}")
        quiz.nextButton.performClick()
        TestSupport.waitUntil { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
        // A retry dialog appears, the loading dialog is hidden and the results screen is not
        // opened.
        assertFalse(quiz.loadingDialog!!.isShowing)
        assertEquals(null, shadowOf(quiz).peekNextStartedActivity())
        server.answer("POST /api/v1/quiz", 0, null)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { shadowOf(quiz).peekNextStartedActivity() != null }
        // The positive button resubmits, and only the accepted submission is counted on the
        // server.
        assertEquals(1, server.quizStats("tester", 10).length())
    }

    @Test
    fun aPlacedQuizWordTappedAgainGoesBackToTheBlocks() {
        val quizList = arrayListOf(video(2))
        val quiz = quizItem(QuizActivity_.intent(context).isQuiz(true).quizList(quizList).quizPosition(0)
            .focusKoreanSub(quizList[0].focusSub.koreanSub).focusVB(quizList[0].focusSub.koreanVB).get())
        tap(quiz, "저는")
        tap(quiz, "민수라고")
        assertEquals(listOf("저는", "민수라고"), answerBlocks(quiz).map { it.text.toString() })
        // Tapping a placed block sends it back to the choices, and the later blocks move forward
        // one slot.
        answerBlocks(quiz)[0].performClick()
        advance(100)
        assertEquals(listOf("민수라고"), answerBlocks(quiz).map { it.text.toString() })
        tap(quiz, "합니다.")
        tap(quiz, "저는")
        // The answer is built from the final slot order, not from the history of taps.
        assertEquals(listOf("민수라고 합니다. 저는"), quiz.quizUserAnswerList)
        assertTrue(quiz.nextButton.isEnabled)
    }
}
