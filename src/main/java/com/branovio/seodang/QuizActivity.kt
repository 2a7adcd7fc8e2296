/*
 * Runs a sentence-ordering exercise over a YouTube clip: the Korean words of the focus subtitle,
 * each paired with the word at the same index of focusVB, are shuffled into choice blocks that the
 * learner rebuilds in an answer row. In practice mode each tap is checked against the next word in
 * order; in quiz mode taps fill the row freely and can be undone. The choice adapter's
 * quizAnswerPosition counts placed blocks, the answer adapter holds placed words, and
 * isCorrectAnswer marks a finished sentence. Quiz mode chains one activity per quizList entry,
 * forwarding answer lists as extras, and the last one posts them.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import androidx.recyclerview.widget.RecyclerView

import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.Dialog.NextVideoDialog
import com.branovio.seodang.Dialog.RatingDialog
import com.branovio.seodang.ObjectModel.ObjectQuiz
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.ActivityManager
import com.branovio.seodang.util.ContentsUseLog
import com.branovio.seodang.util.SDAlertDialog
import com.branovio.seodang.util.SDToolbarActivity
import com.branovio.seodang.util.UseTimeManage
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@EActivity(R.layout.activity_quiz)
open class QuizActivity : Activity() {
    val TAG = "QuizActivity"

    /**
     * Set when the user leaves by the toolbar arrow or the hardware back key.
     */
    var clickBack : Boolean = false

    /**
     * Per-content usage log: loaded in afterView, saved on toolbar back and on a finished practice
     * sentence, and used for the wrong-answer count.
     */
    var cuseLog: ContentsUseLog? = null

    /**
     * Video id sent with the stage, rating and next-video requests and with the use-time record.
     */
    @Extra
    @JvmField
    final var videoId = 0
    /**
     * Shared formatter for quiz end times; doneQuiz sets it to UTC before formatting, and the
     * pattern itself has no zone field.
     */
    var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    /**
     * A value of 2 makes afterView report stage 3 to the server; the response handler then sets
     * this to 3.
     */
    @Extra
    @JvmField
    final var stageLevel = 0
    /**
     * Space-separated Korean sentence; word i becomes block i together with word i of focusVB.
     */
    @Extra
    @JvmField
    final var focusKoreanSub = ""
    @Extra
    @JvmField
    final var focusVB = ""
    /**
     * Index into quizList of the sentence this activity shows; the last index turns Next into
     * Submit.
     */
    @Extra
    @JvmField
    final var quizPosition = 0
    @Extra
    @JvmField
    final var isQuiz = false
    /**
     * Joined answer per quiz position, written by doneQuiz at index quizPosition and forwarded to
     * the next activity and to the server.
     */
    @Extra
    @JvmField
    final var quizUserAnswerList = ArrayList<String>()
    /**
     * Forwarded unchanged to later activities and sent with the quiz; this class never writes to
     * it.
     */
    @Extra
    @JvmField
    final var quizStartTimeList = ArrayList<String>()
    /**
     * End time per quiz position, written by doneQuiz at index quizPosition.
     */
    @Extra
    @JvmField
    final var quizEndTimeList = ArrayList<String>()
    /**
     * Forwarded to later activities and sent as subtitleId with the quiz.
     */
    @Extra
    @JvmField
    final var quizSubTitleIdList = ArrayList<String>()
    /**
     * Quiz entries; the focus subtitle at quizPosition supplies the clip range, and the next entry
     * supplies the next activity's sentence.
     */
    @Extra
    @JvmField
    final var quizList = ArrayList<ObjectVideo>()
    /**
     * Korean-only word per index, in sentence order; source of the answer row text.
     */
    internal var answerWithoutEnglishArrayList: MutableList<ObjectQuiz> = ArrayList()
    /**
     * Holds the same ObjectQuiz instances as quizArrayList but stays in sentence order, giving the
     * expected answer sequence.
     */
    internal var answerArrayList: MutableList<ObjectQuiz> = ArrayList()
    /**
     * Shuffled after filling, giving the order of the choice blocks.
     */
    internal var quizArrayList: MutableList<ObjectQuiz> = ArrayList()
    /**
     * String forms of the three lists above, index for index; the adapters work on these strings,
     * not on ObjectQuiz.
     */
    var answerWithoutEnglishStringTag = ArrayList<String>()
    var answerStringTag = ArrayList<String>()
    var choiceStringTag = ArrayList<String>()
    
    /**
     * Guards incorrectAnswer so a new try-again popup does not start while one is still sliding in
     * or its one-second delay is pending.
     */
    internal var nowInAnimation = false

    /**
     * Null until a player is assigned to it.
     */
    var player: YouTubePlayer? = null

    @ViewById(R.id.youtubePlayer)
    lateinit var playerView: YouTubePlayerView

    @ViewById(R.id.next_button)
    lateinit var nextButton : Button

    @ViewById(R.id.play_image_button_layout)
    lateinit var playPauseButtonLayout : LinearLayout

    @ViewById(R.id.play_or_pause_button)
    lateinit var playPauseButton : ImageView

    @ViewById(R.id.quiz_tutorial_image)
    lateinit var quizTutorialImage : ImageView

    @ViewById(R.id.close_tutorial_layout)
    lateinit var closeTutorialImage : RelativeLayout

    @ViewById(R.id.tutorial_background_layout)
    lateinit var tutorialBackgroundLayout : LinearLayout

    @ViewById(R.id.overlay_view)
    lateinit var overlayView: View

    @ViewById(R.id.review_image)
    @JvmField
    final var reviewImage: ImageView? = null

    @AfterViews
    fun afterView() {
        // context and activity are set first because the adapters, dialogs and network callbacks
        // below all reach them.
        context = this
        activity = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        learningAM = ActivityManager.getInstance()
        // Registered so that learningAM.finishAllActivity, called by successSendQuiz and
        // finishRating, can reach this activity.
        learningAM.addActivity(activity)

        // On the last quiz entry the button submits the whole quiz instead of opening the next
        // sentence; with five entries, position 4 shows Submit.
        if (isQuiz && quizPosition == quizList.size - 1)
            nextButton.setText("Submit")

        // Centers the title in the toolbar; the bookmark icon stays invisible on this screen.
        var tlp = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT)
        tlp.gravity = Gravity.CENTER
        tlp.rightMargin = 10
        toolbarTitle.layoutParams = tlp
        toolbarIcon.visibility = View.INVISIBLE

        var toolbar = SDToolbarActivity.getToolbar(activity)!!
        
        if (toolbar != null) {
            setActionBar(toolbar.getToolbar())

            // Practice mode shows the Step3 title and hides Next; quiz mode shows Quiz and Next.
            if(!isQuiz) {
                toolbar.setToolbarTitle("Step3", resources.getColor(R.color.main_content_korean_text_color))
                nextButton.visibility = View.GONE
            } else {
                toolbar.setToolbarTitle("Quiz", resources.getColor(R.color.main_content_korean_text_color))
                if (isQuiz)
                    nextButton.visibility = View.VISIBLE
            }
            toolbar.setToolbarBackground(android.R.color.white)
        }

        val upArrow = resources.getDrawable(R.drawable.title_icon_back)

        // Installs the navigation toolbar with the back arrow as the action bar.
        setActionBar(toolbar.getToolbarNavigation(upArrow))

        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setDisplayShowHomeEnabled(true)

            // The toolbar arrow saves the use log before finishing only this activity; earlier
            // quiz activities stay on the stack.
            toolbar.toolbarNavigation.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    clickBack = true
                    cuseLog?.saveData()
                    finish()
                }
            })
        }

        // Remote config is fetched at most once per hour (3600 s) and handed to the player
        // listener.
        var remoteConfig = FirebaseRemoteConfig.getInstance()
        var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        // The clip range comes from the focus subtitle of the current quiz entry, replacing the
        // startTime and endTime extras; with an empty quizList the extras stay.
        if (quizList.size > 0) {
            if (quizList[quizPosition] != null) {
                startTime = quizList[quizPosition].focusSub.vpos
                endTime = quizList[quizPosition].focusSub.vend
            }
        }
        // All built-in player controls are hidden and the view is disabled below, so playback is
        // driven from this activity: the play button, closing the tutorial and the answer popups.
        playerView.playerUiController.showSeekBar(false)
        playerView.playerUiController.showCurrentTime(false)
        playerView.playerUiController.showBufferingProgress(false)
        playerView.playerUiController.showDuration(false)
        playerView.playerUiController.showFullscreenButton(false)
        playerView.playerUiController.showMenuButton(false)
        playerView.playerUiController.showPlayPauseButton(false)
        playerView.playerUiController.showYouTubeButton(false)


        youtubeListener = AfterViewListener(this, remoteConfig)

        playerView.addYouTubePlayerListener(youtubeListener)
        playerView.isActivated = false
        playerView.isClickable = false
        playerView.isEnabled = false

        // Two flexbox managers let the blocks wrap left to right onto as many rows as needed.
        val choiceLayoutManager = FlexboxLayoutManager(context)
        choiceLayoutManager.flexDirection = FlexDirection.ROW
        choiceLayoutManager.justifyContent = JustifyContent.FLEX_START

        val answerLayoutManager = FlexboxLayoutManager(context)
        answerLayoutManager.flexDirection = FlexDirection.ROW
        answerLayoutManager.justifyContent = JustifyContent.FLEX_START

        if (choiceView != null) {
            choiceView.layoutManager = choiceLayoutManager
        }

        if (answerView != null) {
            answerView.layoutManager = answerLayoutManager
        }

        if (choiceView != null) {
            choiceView.addItemDecoration(QuizItemMarginDecoration(context))
        }

        if (answerView != null) {
            answerView.addItemDecoration(QuizItemMarginDecoration(context))
        }

        // split keeps empty strings, so a double space yields an empty word block.
        val splitSentenceKorean = focusKoreanSub.split(" ").toTypedArray()
        val splitSentenceVB = focusVB.split(" ").toTypedArray()

        // Only as many blocks as the shorter sentence has words are built; for three Korean words
        // and two focusVB words minQuiz is 2 and the third Korean word is dropped.
        var minQuiz = 0
        minQuiz = if (splitSentenceKorean.size >= splitSentenceVB.size) {
            splitSentenceVB.size
        } else {
            splitSentenceKorean.size
        }

        for (i in 0 until minQuiz) {
            val quiz = ObjectQuiz()
            quiz.sequence = i
            // A block shows the Korean word, a newline and the focusVB word; the text before the
            // newline is what quiz mode places and compares.
            quiz.dict = splitSentenceKorean[i] + "\n" + splitSentenceVB[i]
            quizArrayList.add(quiz)

            // The same object goes to the answer list, so both lists hold identical instances in
            // different orders once quizArrayList is shuffled.
            answerArrayList.add(quiz)

            val quiz2 = ObjectQuiz()
            quiz2.sequence = i
            quiz2.dict = splitSentenceKorean[i]
            answerWithoutEnglishArrayList.add(quiz2)
        }

        // Only the choice order is shuffled; the answer order stays the sentence order.
        Collections.shuffle(quizArrayList)

        // Example: Korean A B C and focusVB x y z give answerStringTag A/x, B/y, C/z in order
        // (each a word, newline, word), choiceStringTag the same three shuffled, and
        // answerWithoutEnglishStringTag A, B, C.
        for (i in 0 until quizArrayList.size) {
            answerStringTag.add(answerArrayList[i].dict)
            choiceStringTag.add(quizArrayList[i].dict)
            answerWithoutEnglishStringTag.add(answerWithoutEnglishArrayList[i].dict)
        }

        var adapter = AnswerBlockAdapter(context, activity as QuizActivity, answerWithoutEnglishStringTag)

        // In quiz mode the answer row starts empty and fills as choices are tapped; in practice
        // mode it holds every word from the start, each created invisible and revealed as it is
        // matched.
        if(isQuiz) {
            answerWithoutEnglishStringTag.clear()
            adapter = AnswerBlockAdapter(context, activity as QuizActivity, answerWithoutEnglishStringTag)
            answerView.setAdapter(adapter)
        } else {
            answerView.setAdapter(adapter)
        }

        // The choice adapter gets the answer adapter so it can reveal, fill and recolor answer
        // blocks.
        val choiceAdapter = QuizBlockAdapter(context, activity as QuizActivity, choiceStringTag, answerStringTag, adapter)
        choiceView.setAdapter(choiceAdapter)

        if(stageLevel == 2) {
            setStageState()
        }


        // Only practice mode asks the server for a recommended next video; the result lands in
        // nextVideoObject.
        if(!isQuiz) {
            checkNextVideo(videoId.toString())
        }

        cuseLog = ContentsUseLog(context)
        cuseLog?.LoadData()


        // In quiz mode the answer row gets a fixed height of 74 dp (148 px at density 2) after the
        // first layout pass, so it keeps its size while empty; the listener removes itself so this
        // runs once.
        if (isQuiz) {
            answerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            answerView.getViewTreeObserver().removeOnGlobalLayoutListener(this)


                            val dpInPut = 74.toFloat()
                            var pxOutPut = convertDpToPx(context, dpInPut).toInt()
                            val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pxOutPut)
                            answerView.layoutParams = lp
                        }
                    })
        }
    }

    /**
     * Scales by display density: 74 dp at density 3.0 gives 222 px; callers truncate with toInt.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    @Click(R.id.next_button)
    fun clickNextQuiz(){
        // Submitting shows a non-cancelable loading dialog that stays until sendDailyQuiz reports
        // success or failure.
        if(isQuiz && quizPosition == quizList.size - 1) {
            loadingDialog = LoadingActivity(context)
            loadingDialog?.setCancelable(false)
            loadingDialog?.show()

            sendDailyQuiz()
        } else {
            // Otherwise a new QuizActivity_ is started for the next position, carrying the growing
            // answer, time and id lists; this activity stays on the stack, and quizList must have
            // an entry at quizPosition + 1.
            QuizActivity_.intent(context).isQuiz(true).quizList(quizList).quizPosition(quizPosition + 1)
                    .focusKoreanSub(quizList[quizPosition + 1].focusSub.koreanSub)
                    .focusVB(quizList[quizPosition + 1].focusSub.koreanVB)
                    .quizUserAnswerList(quizUserAnswerList).quizStartTimeList(quizStartTimeList)
                    .quizEndTimeList(quizEndTimeList).quizSubTitleIdList(quizSubTitleIdList)
                    .firstQuizStartDate(firstQuizStartDate)
                    .start()
        }
    }

    @UiThread
    fun showFirstDialog(){
        tutorialBackgroundLayout.visibility = View.VISIBLE
        closeTutorialImage.visibility = View.VISIBLE
        quizTutorialImage.visibility = View.VISIBLE
        tutorialBackgroundLayout.isClickable = true
        closeTutorialImage.bringToFront()
        quizTutorialImage.bringToFront()
    }

    @Background
    fun checkNextVideo(videoId: String) {
        // The stored token is copied into the shared UserInfo.mToken before each authorized
        // request; a missing entry gives an empty string.
        val preferToken = getSharedPreferences("token", 0)
        UserInfo.mToken = preferToken.getString("preferToken", "")

        val hashMap = HashMap<String, Any>()
        hashMap.put("videoId", videoId)

        val request = ServerApiManagerClass.getRequestGetWithToken(ServerApiManagerClass.ServerApi.RECOMMEND_NEXT, hashMap, UserInfo.mToken)

        // A fresh client with 30-second read and write timeouts is built for each request, and
        // enqueue runs the call and its callbacks off the UI thread.
        val client = OkHttpClient.Builder().
                readTimeout(30, TimeUnit.SECONDS).
                writeTimeout(30, TimeUnit.SECONDS). build()
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("checkNextVideo", "failed request" + e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // The first element of the returned array becomes nextVideoObject; an empty
                    // array or a non-array body throws JSONException and nextVideoObject keeps its
                    // default.
                    val resultArray = JSONArray(response.body()?.string())
                    nextVideoObject = ObjectVideo(resultArray.getJSONObject(0))
                    Log.d("checkNextVideo", "nextVideoObject" + nextVideoObject)
                } catch (jsone: JSONException) {
                    Log.d("checkNextVideo", "JSONException" + jsone.toString())
                }
            }

        })
    }

    @Background
    fun setStageState() {

        val hashMap = HashMap<String, Any>()
        // Stage 3 is sent as the string "3" under the key val.
        var state = 3
        hashMap.put("val", state.toString())

        val preferToken = getSharedPreferences("token", 0)
        UserInfo.mToken = preferToken.getString("preferToken", "")

        val request = ServerApiManagerClass.setVideoStageState(ServerApiManagerClass.ServerApi.VIDEO, hashMap, UserInfo.mToken, videoId.toString())

        val client = OkHttpClient.Builder().
                readTimeout(30, TimeUnit.SECONDS).
                writeTimeout(30, TimeUnit.SECONDS). build()
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    val resultObject = JSONObject(response.body()!!.string())

                    Log.d("setStage", resultObject.toString())

                    // The local stage moves to 3 only once the server reply parses as JSON; a
                    // failed call leaves it at 2.
                    this@QuizActivity.stageLevel = 3
                } catch (jsone: JSONException) {
                    jsone.printStackTrace()
                }

            }

        })
    }

    @Background
    fun sendVideoRating(ratingStar: Int) {

        val hashMap = HashMap<String, Any>()
        // The star count goes as a string under the key val.
        hashMap.put("val", ratingStar.toString())

        val preferToken = getSharedPreferences("token", 0)
        UserInfo.mToken = preferToken.getString("preferToken", "")

        val request = ServerApiManagerClass.sendVideoRating(ServerApiManagerClass.ServerApi.VIDEO, hashMap, UserInfo.mToken, videoId.toString())

        val client = OkHttpClient.Builder().
                readTimeout(30, TimeUnit.SECONDS).
                writeTimeout(30, TimeUnit.SECONDS). build()
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()

                // On network failure, while the activity is still alive, a retry dialog resends
                // the same star count as phase 0.
                if(!activity.isFinishing) {
                    showRetryDialog(0, ratingStar)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    val resultObject = JSONObject(response.body()!!.string())

                    Log.d("sendRating", resultObject.toString())

                    // A parsed reply ends the lesson through finishRating; a JSON error is only
                    // printed and leaves the screen as it is.
                    finishRating()
                } catch (jsone: JSONException) {
                    jsone.printStackTrace()
                }

            }

        })
    }

    @Background
    fun sendDailyQuiz() {

        // The four lists go as parallel arrays with one slot per quiz position; this request
        // carries no token.
        val hashMap = HashMap<String, Any>()
        hashMap.put("answer", quizUserAnswerList)
        hashMap.put("endAt", quizEndTimeList)
        hashMap.put("startAt", quizStartTimeList)
        hashMap.put("subtitleId", quizSubTitleIdList)

        val request = ServerApiManagerClass.getRequestPost(ServerApiManagerClass.ServerApi.QUIZ, hashMap)

        val client = OkHttpClient.Builder().
                readTimeout(30, TimeUnit.SECONDS).
                writeTimeout(30, TimeUnit.SECONDS). build()
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("failed send quiz", "failed request : " + e.toString())

                if(!activity.isFinishing) {
                    loadingDialog?.dismiss()
                }
                showRetryDialog(1, 0)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    val resultObject = JSONObject(response.body()!!.string())

                    Log.d("success", "Success request : " + resultObject.getBoolean("success"))

                    // The server's success flag decides between the result screen and a retry
                    // dialog.
                    if (resultObject.getBoolean("success")) {
                        successSendQuiz()
                    } else {
                        showRetryDialog(1, 0)
                    }
                } catch (jsone: JSONException) {
                    jsone.printStackTrace()
                    Log.d("failed", "JSONException request : " + jsone.toString())

                    if(!activity.isFinishing) {
                        loadingDialog?.dismiss()
                    }
                    showRetryDialog(1, 0)
                }

            }

        })
    }

    @UiThread
    fun successSendQuiz() {
        if(!activity.isFinishing) {
            loadingDialog?.dismiss()
        }

        learningAM.finishAllActivity()
        // The result screen receives the quiz entries, the joined answers and the first start
        // date.
        QuizResultActivity_.intent(context).quizList(quizList).quizUserAnswerList(quizUserAnswerList).firstQuizStartDate(firstQuizStartDate).start()
    }

    @UiThread
    fun showRetryDialog(phase: Int, ratingStar: Int) {
        // Any loading dialog is dismissed first so the retry dialog is not left behind it.
        if(!activity.isFinishing) {
            loadingDialog?.dismiss()
        }

        // Phase 0 retries the rating with ratingStar, phase 1 resends the quiz, and any other
        // value only dismisses the dialog; it cannot be cancelled, so the retry button is the way
        // out.
        val alertDialog = SDAlertDialog.getRetryDialog(context,
                R.string.app_name, R.string.network_connection_error_msg, DialogInterface.OnClickListener { dialogInterface, i ->
            if(phase == 0) {
                sendVideoRating(ratingStar)
            } else if(phase == 1) {
                sendDailyQuiz()
            }

            dialogInterface.dismiss()
        })
        alertDialog.setCancelable(false)

        alertDialog.show()
    }

    /** Ends the practice: the rating sent, finishRating closes the lesson. */
    fun showRatingDialog() {
        // A new RatingDialog is built on each call; its button dismisses it and sends ratingStar,
        // and a network failure falls back to the retry dialog with the same value.
        ratingDialog = RatingDialog(context)
        ratingDialog?.setRatingDialog(context, getString(R.string.rating_dialog_title), View.OnClickListener {
            ratingDialog?.dismiss()
            sendVideoRating(ratingDialog!!.ratingStar)
        })
        ratingDialog?.show()
    }

    @UiThread
    fun finishRating() {
        learningAM.finishAllActivity()
    }

    @Click(R.id.close_tutorial_layout)
    fun closeTutorial() {
        // Stores quizFlag as false, then hides the overlay and starts the clip.
        val sharedPref = getSharedPreferences("quizFlag", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("quizFlag", false)
            apply()
        }
        closeTutorialImage.visibility = View.GONE
        tutorialBackgroundLayout.visibility = View.GONE
        quizTutorialImage.visibility = View.GONE
        player?.play()
        isPlaying = true
    }

    @Click(R.id.play_image_button_layout)
    fun clickPlayButton(){
        // Replays the clip from startTime and clears the play icon and its background so the
        // overlay stops covering the player.
        if (player != null) {
            player?.seekTo(startTime.toFloat())
            playPauseButtonLayout.setBackgroundColor(resources.getColor(android.R.color.transparent))
            playPauseButton.setImageDrawable(null)
            player?.play()
            isPlaying = true
        }
    }

    /**
     * Tracks whether the clip was last told to play; set by the play and feedback paths, cleared
     * on pause.
     */
    internal var isPlaying = false
    /**
     * True once the sentence is complete; the answer adapter skips resetting block colors while it
     * is set, and removing any answer block clears it.
     */
    internal var isCorrectAnswer = false

    var loadingDialog : LoadingActivity? = null
    var ratingDialog : RatingDialog? = null
    var nextVideoDialog : NextVideoDialog? = null
    /**
     * Default object until the reply to checkNextVideo replaces it.
     */
    var nextVideoObject = ObjectVideo()

    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Clip start in seconds; every replay seeks here. afterView overwrites it from the focus
     * subtitle when quizList has entries.
     */
    @Extra
    @JvmField
    final var startTime = 0.0

    @Extra
    @JvmField
    final var endTime = 0.0

    @Extra
    @JvmField
    final var youtubeVideoId = ""

    /**
     * Empty listener until afterView replaces it; kept so onDestroy can remove the same instance.
     */
    var youtubeListener: YouTubePlayerListener = object : AbstractYouTubePlayerListener() {}

    /**
     * Passed through every quiz activity unchanged and on to the result screen.
     */
    @Extra
    @JvmField
    final var firstQuizStartDate : Long = 0

    internal lateinit var context : Context
    internal lateinit var activity: Activity

    @ViewById(R.id.choice_view)
    lateinit var choiceView: RecyclerView

    @ViewById(R.id.correct_quiz_answer_view)
    lateinit var correctLayout: RelativeLayout

    @ViewById(R.id.correct_imageview)
    lateinit var correctImageView: ImageView

    @ViewById(R.id.answer_result_textview)
    lateinit var correctTextView: TextView

    @ViewById(R.id.answer_view)
    lateinit var answerView: RecyclerView

    @ViewById(R.id.sd_toolbar_title)
    internal lateinit var toolbarTitle: RelativeLayout

    @ViewById(R.id.toolbar_bookmark_icon)
    internal lateinit var toolbarIcon: ImageView

    internal lateinit var learningAM: ActivityManager

    /**
     * Gives every block 8 dp of space on its left and top, for example 24 px each at density 3.0;
     * right and bottom stay 0.
     */
    class QuizItemMarginDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = convertDpToPx(context, 8.toFloat()).toInt()
            outRect.top = convertDpToPx(context, 8.toFloat()).toInt()
        }

        fun convertDpToPx(context: Context, dp: Float): Float {
            return dp * context.resources.displayMetrics.density
        }
    }

    /**
     * Adapter for the answer row. In practice mode it holds every word and shows each as it is
     * matched; in quiz mode its list is the growing list of placed words, which the choice adapter
     * also holds by reference.
     */
    class AnswerBlockAdapter(val context: Context, val activity: QuizActivity, val answerStringList: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var quizAnswerStringList: ArrayList<String> = answerStringList

        /**
         * Filled only by onCreateViewHolder; getViewholder reads it by position.
         */
        var itemViewList = ArrayList<View>()

        fun getAnswerList(): ArrayList<String> {
            return quizAnswerStringList
        }

        fun setQuizAnswerList(answerList: ArrayList<String>) : Unit {
            quizAnswerStringList = answerList
        }

        /**
         * Wraps the stored view in a new holder on each call, so callers reach a block's text
         * without RecyclerView; the view for that position must already have been created.
         */
        fun getViewholder(position: Int): AnswerBlockViewHolder {
            return AnswerBlockViewHolder(itemViewList[position])
        }

        class AnswerBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val blockText: TextView = itemView.findViewById<View>(R.id.quiz_item_korean) as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.item_quiz, parent, false)
            val params = itemView.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.layoutParams = params
            // Blocks start invisible: practice mode reveals each one as it is matched, and quiz
            // mode makes it visible on bind.
            itemView.visibility = View.INVISIBLE
            itemViewList.add(itemView)

            return AnswerBlockViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return quizAnswerStringList.size
        }

        /**
         * Each position gets its own view type so RecyclerView never reuses a view across
         * positions. itemViewList therefore lines up with positions, and getViewholder depends
         * on that.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as AnswerBlockViewHolder
            viewHolder.blockText.text = quizAnswerStringList[position]

            if (activity.isQuiz) {
                viewHolder.itemView.visibility = View.VISIBLE

                // While the sentence is unfinished, a bind restores the plain colors, undoing the
                // completed look after an answer block is removed.
                if(!activity.isCorrectAnswer) {
                    viewHolder.blockText.setTextColor(activity.resources.getColor(android.R.color.tab_indicator_text))
                    viewHolder.blockText.setBackground(activity.resources.getDrawable(R.drawable.quiz_item_background))
                }

                // Once the count of placed blocks equals the number of choice views on screen the
                // sentence counts as done; this runs on every bind, and doneQuiz replaces its
                // entries instead of adding more.
                val quizChoiceCurrentPosition = (activity.choiceView.getAdapter() as QuizBlockAdapter).currentAnswerPosition()

                if(quizChoiceCurrentPosition == activity.choiceView.childCount) {
                    (activity.choiceView.getAdapter() as QuizBlockAdapter).doneQuiz()
                }

                viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Find the already used choice block holding this answer; defaults to the first block
                        var currentPosition = 0

                        // Example: answers A and B were placed from choice blocks 2 and 0; tapping
                        // B scans the choices, finds block 0 whose text before the newline is B
                        // and which is not clickable, and frees it. With no match, block 0 is
                        // freed.
                        for (i in 0..(activity.choiceView.adapter as QuizBlockAdapter).getChoiceList().size-1) {
                            if(quizAnswerStringList.size > 0 && (activity.choiceView.adapter as QuizBlockAdapter).getChoiceList().size > i &&
                                    quizAnswerStringList[position] == (activity.choiceView.adapter as QuizBlockAdapter).getChoiceList()[i].split("\n")[0]) {
                                // A placed choice block is marked by clickable false, so only
                                // placed blocks are candidates; with duplicate words the first
                                // placed match is freed.
                                if(!(activity.choiceView.findViewHolderForAdapterPosition(i) as QuizBlockAdapter.QuizBlockViewHolder).itemView.isClickable) {
                                    currentPosition = i
                                    break
                                }
                            }
                        }

                        (activity.choiceView.findViewHolderForAdapterPosition(currentPosition) as QuizBlockAdapter.QuizBlockViewHolder).blockText.setTextColor(activity.resources.getColor(android.R.color.tab_indicator_text))
                        (activity.choiceView.findViewHolderForAdapterPosition(currentPosition) as QuizBlockAdapter.QuizBlockViewHolder).blockText.setBackground(activity.resources.getDrawable(R.drawable.quiz_item_background))
                        (activity.choiceView.findViewHolderForAdapterPosition(currentPosition) as QuizBlockAdapter.QuizBlockViewHolder).itemView.isClickable = true
                        // Removes the word, clears the finished state, disables Next and rebinds
                        // the whole row so positions and click handlers shift; the choice counter
                        // then drops by one to match.
                        quizAnswerStringList.removeAt(position)
                        activity.isCorrectAnswer = false
                        activity.nextButton.setEnabled(false)
                        setQuizAnswerList(quizAnswerStringList)
                        activity.answerView.getAdapter()?.notifyDataSetChanged()
                        (activity.choiceView.getAdapter() as QuizBlockAdapter).removeQuizAnswer()
                    }

                })
            }
        }
    }

    /**
     * Adapter for the shuffled choice blocks; quizAnswerPosition counts placed blocks and, in
     * practice mode, is the index the next tap must match.
     */
    class QuizBlockAdapter(val context: Context, val activity: QuizActivity, val choiceStringList: ArrayList<String>, val answerStringList: ArrayList<String>, val answerBlockAdapter: AnswerBlockAdapter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var quizAnswerPosition = 0
        /**
         * In quiz mode this becomes the answer adapter's own list on the first tap, so words added
         * here appear in the answer row.
         */
        var quizAnswerList: ArrayList<String> = ArrayList()

        fun getChoiceList(): ArrayList<String> {
            return choiceStringList
        }

        fun currentAnswerPosition(): Int {
            return quizAnswerPosition
        }

        /**
         * Called after an answer block is removed so the count matches the words still placed.
         */
        fun removeQuizAnswer() {
            quizAnswerPosition--
        }

        class QuizBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val blockText: TextView = itemView.findViewById<View>(R.id.quiz_item_korean) as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.item_quiz, parent, false)
            val params = itemView.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.layoutParams = params
            quizAnswerList.clear()

            return QuizBlockViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return choiceStringList.size
        }

        /**
         * One view type per position keeps each choice bound to its own view, so its clickable
         * state and findViewHolderForAdapterPosition stay tied to a single block.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Records a finished quiz sentence: joins the placed words with spaces, stores them and a
         * timestamp at quizPosition, enables Next and colors every answer block as correct.
         */
        fun doneQuiz() {
            activity.isCorrectAnswer = true

            val stringBuilder = StringBuilder()
            // An entry already at quizPosition is removed before appending, so repeated calls keep
            // one entry; with s0, s1 and quizPosition 1, s1 goes and the new sentence lands at
            // index 1. This holds while quizPosition is the last index.
            if(activity.quizUserAnswerList.size > activity.quizPosition) {
                activity.quizUserAnswerList.removeAt(activity.quizPosition)
            }

            for (quizAnswer in quizAnswerList) {
                stringBuilder.append(quizAnswer).append(" ")
            }

            // The trailing space is cut: A and B build "A B " and store "A B".
            activity.quizUserAnswerList.add(stringBuilder.removeRange((stringBuilder.length - 1), stringBuilder.length).toString())
            activity.nextButton.setEnabled(true)

            // Completion time of the sentence, recorded in UTC
            val tz = TimeZone.getTimeZone("UTC")
            activity.simpleDateFormat.setTimeZone(tz)
            val currentUtcDate = activity.simpleDateFormat.format(Date())
            // Same replace-then-append rule as for the answers.
            if(activity.quizEndTimeList.size > activity.quizPosition) {
                activity.quizEndTimeList.removeAt(activity.quizPosition)
            }
            activity.quizEndTimeList.add(currentUtcDate)

            Log.d("startTime", "quiz Start Time : " + currentUtcDate)

            // All answer blocks are recolored through the stored views, including ones
            // RecyclerView has not rebound.
            var index = 0
            while (index <= answerBlockAdapter.getItemCount() - 1) {
                answerBlockAdapter.getViewholder(index).blockText.setBackgroundResource(R.drawable.quiz_correct_item_background)
                answerBlockAdapter.getViewholder(index).blockText.setTextColor(context.resources.getColor(android.R.color.white))
                index++
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as QuizBlockViewHolder
            viewHolder.blockText.text = choiceStringList[position]

            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Taps stop counting once every block has been placed.
                    if (quizAnswerPosition < choiceStringList.size) {
                        if (activity.isQuiz) {
                            // Quiz mode: the block turns highlighted and unclickable, its Korean
                            // part is appended to the answer list, and the slot whose index equals
                            // the count before the increment is refreshed; with two placed, the
                            // tap fills slot 2 and the count becomes 3.
                            quizAnswerList = (activity.answerView.getAdapter() as AnswerBlockAdapter).getAnswerList()
                            viewHolder.blockText.setTextColor(activity.resources.getColor(R.color.main_content_tag_background_color))
                            viewHolder.blockText.setBackground(activity.resources.getDrawable(R.drawable.corner_radius_tag))
                            viewHolder.itemView.isClickable = false
                            quizAnswerList.add(choiceStringList[position].split("\n")[0])
                            answerBlockAdapter.setQuizAnswerList(quizAnswerList)
                            activity.answerView.getAdapter()?.notifyItemChanged(quizAnswerPosition)
                            quizAnswerPosition++
                        } else {
                            // Practice mode: the whole block text must equal the answer at the
                            // current index. With answers A/x, B/y and choices B/y, A/x, tapping
                            // choice 1 first matches answer 0, reveals answer block 0 and advances
                            // to 1; tapping choice 0 first is wrong.
                            if (answerStringList[quizAnswerPosition] == choiceStringList[position]) {
                                viewHolder.blockText.setTextColor(activity.resources.getColor(R.color.main_content_tag_background_color))
                                viewHolder.blockText.setBackground(activity.resources.getDrawable(R.drawable.corner_radius_tag))

                                answerBlockAdapter.getViewholder(quizAnswerPosition).itemView.visibility = View.VISIBLE
                                quizAnswerPosition++
                            } else {
                                activity.incorrectAnswer()
                            }

                            // Matching the last word triggers the success popup and the completed
                            // look on every answer block.
                            if (quizAnswerPosition == choiceStringList.size) {
                                activity.correctAnswer()
                                var index = 0
                                while (index < answerStringList.size) {
                                    answerBlockAdapter.getViewholder(index).blockText.setBackgroundResource(R.drawable.quiz_correct_item_background)
                                    answerBlockAdapter.getViewholder(index).blockText.setTextColor(context.resources.getColor(android.R.color.white))
                                    index++
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Marks the quiz completed in the use log and saves it, then slides the success popup in; the
     * clip replays from startTime as the slide begins.
     */
    fun correctAnswer() {
        cuseLog?.setMQuizCompleted(true)
        cuseLog?.saveData()

        // Slides from the popup's current y offset to its place over one second; a y of 600 starts
        // it 600 px lower.
        val animation = TranslateAnimation(0f, 0f, correctLayout.y, 0f)
        animation.duration = 1000

        if (correctLayout != null) {
            correctLayout.startAnimation(animation)
            correctImageView.setImageResource(R.drawable.popup_correct)
            correctTextView.setText(R.string.popup_quiz_correct_text)
            correctLayout.visibility = View.VISIBLE
        }

        animation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
                isCorrectAnswer = true
                if (player != null) {
                    player?.seekTo(startTime.toFloat())
                    player?.play()
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                object : CountDownTimer(1000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {}
                }.start()

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * The wrong count is loaded, increased and saved in that order so it builds on the stored
     * value; every wrong tap counts, even while the popup is showing.
     */
    fun incorrectAnswer() {
        cuseLog?.loadQuizWrongCount();
        cuseLog?.plusQuizWrongCount();
        cuseLog?.saveQuizWrongCount();
        // The popup runs only when a player exists.
        if (player != null) {
            isPlaying = true

            if (!nowInAnimation) {
                nowInAnimation = true
                val animation = TranslateAnimation(0f, 0f, correctLayout.y, 0f)
                animation.duration = 1000

                if (correctLayout != null) {
                    correctLayout.startAnimation(animation)
                    correctImageView.setImageResource(R.drawable.popup_please_try_again)
                    correctTextView.setText(R.string.popup_quiz_try_again_text)
                    correctLayout.visibility = View.VISIBLE
                }

                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }

                    // After the slide ends, one more second passes before the popup hides and the
                    // clip replays from startTime; only then can a new popup start.
                    override fun onAnimationEnd(animation: Animation) {
                        object : CountDownTimer(1000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}

                            override fun onFinish() {
                                if (correctLayout != null) {
                                    correctLayout.visibility = View.GONE
                                }

                                player!!.seekTo(startTime.toFloat())
                                player?.play()
                                nowInAnimation = false
                            }
                        }.start()
                    }
                })
            }
        }
    }

    /**
     * Marks back navigation, then lets the default handling close this activity; unlike the
     * toolbar arrow, this path does not save the use log.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (context != null) {
                clickBack = true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()

        // Use time is tracked under the Step3 key in both modes, started on resume and closed on
        // pause with videoId.
        UseTimeManage.getInstance().setStartMilli("Step3");
    }

    override fun onPause() {
        super.onPause()

        // Pausing the activity pauses the clip.
        if (player != null) {
            player?.pause()
            isPlaying = false
        }
        UseTimeManage.getInstance().setEndMilli("Step3", videoId);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener added in afterView, then releases the player view.
        if(playerView != null && youtubeListener != null) {
            playerView.removeYouTubePlayerListener(youtubeListener)
        }
        playerView.release()
    }
}
