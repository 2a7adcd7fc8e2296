/*
 * Plays one window of a YouTube video, from startTime to endTime, and keeps stacked subtitle lists
 * in step with playback. After the views are bound, afterView sets up the player, sizes the
 * layout, and starts a chain of requests. The bookmark-state request leads to the subtitle
 * request, and setSubTitleData then builds the adapters and finds the focus line. While the video
 * plays, onCurrentSecond drives everything: it replays the focus line, loops one line when repeat
 * is on, scrolls the lists as each line starts, and rewinds at the window end. Scroll and touch
 * listeners on the lists feed back into the player through shared flags such as isDragging,
 * isTouched, changePosition and mTouchedRvTag. A first-run tutorial holds playback until it is
 * closed.
 */
package com.branovio.seodang

import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.ObjectModel.ObjectFocusSub
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.network.ServerApiManagerClass.ServerApi
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.ActivityManager
import com.branovio.seodang.util.ContentsUseLog
import com.branovio.seodang.util.MyCustomLayoutManager
import com.branovio.seodang.util.SDAlertDialog
import com.branovio.seodang.util.SDToolbarActivity
import com.branovio.seodang.util.StartSnapHelper
import com.branovio.seodang.util.UseTimeManage
import com.google.firebase.analytics.FirebaseAnalytics
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmField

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

@EActivity(R.layout.activity_video_with_subtitle)
open class PlayVideoWithSubtitleActivity : Activity() {
    /**
     * Server-side id of the video. It is used in the path of every API request, in the analytics
     * event and in the usage log, and it stays 0 when the extra is absent.
     */
    @JvmField
    @Extra
    final var videoId = 0

    /**
     * YouTube id. It is passed to loadVideo, used to build the youtu.be link in gotoOriginalVideo,
     * and forwarded to the detail screen.
     */
    @JvmField
    @Extra
    final var youtubeVideoId: String = ""
    /**
     * Index of the subtitle line whose start onCurrentSecond is waiting for. Each tick that falls
     * inside that line moves it forward by one. It is reset to 0 when playback is rewound at the
     * window end, and it is set to the snapped row when the user drags the list.
     */
    var changePosition = 0
    /**
     * Start second of the focus line. Every focus repeat seeks back to this second.
     * setSubTitleData compares it for exact equality against each line's vpos to find
     * focusPosition.
     */
    @JvmField
    @Extra
    final var focusStartTime = 0.0
    /**
     * CurrentSubTitleAdapter compares each row's Korean text with this string and colours every
     * row that matches.
     */
    @JvmField
    @Extra
    final var focusKoreanSub = ""
    /**
     * Not read on this screen except to pass it, with subtitleLink, to DetailSubTitleActivity in
     * clickNext.
     */
    @JvmField
    @Extra
    final var focusVB = ""
    @JvmField
    @Extra
    final var subtitleLink = ""
    /**
     * The video is loaded at this offset, and playback is seeked back to it when the playback
     * second passes endTime.
     */
    @JvmField
    @Extra
    final var startTime = 0.0
    /**
     * Once the playback second reaches this value, the focus-repeat branches of onCurrentSecond
     * can seek back to focusStartTime.
     */
    @JvmField
    @Extra
    final var focusEndTime = 0.0
    /**
     * End of the playable window. When reached in normal play, the player pauses and rewinds. It
     * is also the repeat end time when the line being looped is the last one.
     */
    @JvmField
    @Extra
    final var endTime = 0.0

    /**
     * Starts as the value the caller passed in. The server's answer replaces it in
     * succeedGetBookmarkState and updateBookmarkState, and each tap on the toolbar icon requests
     * the opposite value.
     */
    @JvmField
    @Extra
    final var isBookmark = false


    /**
     * When this is 0, afterView sends setStageState, whose successful response sets it to 1. The
     * value is also forwarded to the detail screen.
     */
    @JvmField
    @Extra
    final var stageLevel = 0
    var TAG = "PlayVideoWithSubtitleActivity"

    /**
     * Container of the subtitle lists. Its measured height sets the list heights in the first
     * global-layout listener of afterView.
     */
    @ViewById(R.id.whole_recyclerview_layout)
    lateinit var wholeRecyclerViewLayout: RelativeLayout

    @ViewById(R.id.youtubePlayer)
    lateinit var playerView: YouTubePlayerView

    @ViewById(R.id.previous_subtitle_recyclerview)
    lateinit var previousSubTitleRecyclerView: RecyclerView

    @ViewById(R.id.current_subtitle_recyclerview)
    lateinit var currentSubTitleRecyclerView: RecyclerView

    @ViewById(R.id.next_subtitle_recyclerview)
    lateinit var nextSubTitleRecyclerView: RecyclerView

    /**
     * Thin divider above the current list. afterView places it with a top margin of 0 and hides
     * it.
     */
    @ViewById(R.id.current_subtitle_upperline)
    lateinit var currentSubTitleUpperLine: View

    @ViewById(R.id.current_subtitle_bottomline)
    lateinit var currentSubTitleBottomLine: View

    /**
     * All three lists hold the same ObjectFocusSub objects. The previous list is shifted down by
     * one, with an empty entry in front and the last line dropped. The next list is shifted the
     * other way, with the first line dropped and an empty entry at the end. So at the same row
     * index the three lists hold neighbouring lines.
     */
    internal var previousSubTitleObjectList = ArrayList<ObjectFocusSub>()
    internal var currentSubTitleObjectList = ArrayList<ObjectFocusSub>()
    internal var nextSubTitleObjectList = ArrayList<ObjectFocusSub>()
    /**
     * Assigned to this at construction and assigned again in afterView. Both are used as the
     * Context and Activity for preferences, dialogs and adapters.
     */
    internal var context: Context = this
    internal var activity: Activity = this
    /**
     * These stay null until setSubTitleData runs, so the safe calls in changeSubtitle do nothing
     * before the subtitles arrive.
     */
    var previousSubTitleAdapter: PreviousCurrentSubTitleAdapter? = null
    var currentSubTitleAdapter: CurrentSubTitleAdapter? = null
    var nextSubTitleAdapter: NextCurrentSubTitleAdapter? = null

    /**
     * changeSubtitle keeps exactly one of these three flags true and cycles them in this order:
     * Korean and English, then Korean only, then no captions, then back. The same three values are
     * pushed to every adapter.
     */
    var isOnlyKorean = false //korean
    var isKoreanEnglish = true //korean and english = basis
    var isNoCaption = false
    var subtitleState = arrayOf<Int>(1,0,0)
    /**
     * Set to true on ACTION_DOWN and to false on ACTION_UP over the current list.
     */
    var isTouchSubtitle = false

    @ViewById(R.id.change_subtitle_imageview)
    lateinit var subTitleStateImageView: ImageView

    @ViewById(R.id.change_repeat_imageview)
    lateinit var repeatImageView: ImageView

    /**
     * Overlay that toggles playback when tapped. It shows the play icon while paused. It is
     * clickable only after the first playback tick or after setLayout runs.
     */
    @ViewById(R.id.play_image_button_layout)
    lateinit var playPauseButtonLayout: RelativeLayout

    @ViewById(R.id.play_or_pause_button)
    lateinit var playPauseButton: ImageView

    /**
     * The caption-hint text. Its top margin is set to one sixth of currentHeight, and
     * changeSubtitle keeps it INVISIBLE in every mode.
     */
    @ViewById(R.id.hide_caption_textview)
    lateinit var hideCaptionTextView: TextView

    /**
     * Bookmark button in the toolbar. Its icon reflects the server's bookmark state, and tapping
     * it requests the opposite state.
     */
    @ViewById(R.id.toolbar_bookmark_icon)
    internal lateinit var toolbarIcon: ImageView

    @ViewById(R.id.sd_toolbar_title)
    internal lateinit var toolbarTitle: RelativeLayout

    /**
     * Button that opens the video in YouTube. It is shown only while playback is paused, and
     * hidden whenever play resumes.
     */
    @ViewById(R.id.go_to_original_video)
    lateinit var goToOriginalVideo : ImageView


    /**
     * The views from here to scrollTutorialImage form the first-run tutorial overlay.
     * showFirstDialog shows them and closeTutorial hides them.
     */
    @ViewById(R.id.play_pause_tutorial_layout)
    lateinit var playPauseTutorialLayout: RelativeLayout

    @ViewById(R.id.play_pause_tutorial_image)
    lateinit var playPauseTutorialImage: ImageView

    @ViewById(R.id.close_tutorial_layout)
    lateinit var closeTutorialImage: RelativeLayout

    @ViewById(R.id.tutorial_next_image)
    lateinit var nextStepTutorialImage: ImageView

    @ViewById(R.id.change_repeat_tutorial_image)
    lateinit var changeRepeatTutorialImage: ImageView

    @ViewById(R.id.change_subtitle_tutorial_image)
    lateinit var changeSubtitleTutorialImage: ImageView

    @ViewById(R.id.tutorial_play_pause)
    lateinit var playPauseTutorialL: RelativeLayout

    @ViewById(R.id.tutorial_background_layout)
    lateinit var tutorialBackgroundLayout: LinearLayout

    @ViewById(R.id.next_button)
    lateinit var nextButton: TextView

    @ViewById(R.id.scroll_tutorial_image_layout)
    lateinit var scrollTutorialImage : RelativeLayout


    /**
     * Set in the first global-layout listener. nextHeight and currentHeight are each 75% of the
     * container height minus 2dp. For example, an 800px container at density 2 gives 800 * 0.75 -
     * 4 = 596px.
     */
    var wholeLayoutHeight = 0
    var nextHeight = 0
    var previousHeight = 0
    var currentHeight = 0
    /**
     * Local mirror of the player state. It is set at every play or pause call and by
     * onStateChange. clickPlayButton reads it to decide whether to pause or play.
     */
    internal var isPlaying = false

    /**
     * First fully visible row of the current list, as recorded by the scroll listener.
     */
    var currentSubTitlePosition = 0
    /**
     * Becomes true once setSubTitleData has set up the adapters. Until then, a drag on the current
     * list does not seek into the subtitle list.
     */
    var requestDone = false
    /**
     * Loaded from preferences. In Korean-only mode it hides the pronunciation line of the current
     * list.
     */
    var turnOffRomanization = false
    /**
     * Set when playback rewinds at endTime. It is cleared once playback passes the first line's
     * vend. While it is set, lifting a finger off the current list does not resume playback.
     */
    var isEndVideo = false
    /**
     * Set on ACTION_UP over the current list. It makes the next scroll event of that list take the
     * drag path, which seeks to the snapped row. It is cleared after that seek.
     */
    var isTouched = false
    /**
     * Makes sure the last line scrolls the lists only once, instead of on every tick while that
     * line plays.
     */
    var lastSentence = false
    /**
     * Shared registry of activities. This screen is added in afterView and removed in onDestroy.
     * Back and Home call finishAllActivity on it.
     */
    internal lateinit var learningAM: ActivityManager
    /**
     * Set by setSubTitleData to one past the line whose vpos equals focusStartTime, capped at the
     * last index. With 10 lines, a match at index 3 gives 4, and a match at index 9 stays 9.
     */
    var focusPosition = 0
    /**
     * Counts replays of the focus line. While it is below 2, a trigger seeks back and adds one. At
     * 2, the next trigger sets repeatEnd instead, so the focus line is replayed at most twice.
     */
    var focusRepeatCount = 0
    var cuseLog: ContentsUseLog? = null
    /**
     * Repeat-one-line mode. It is toggled by changeRepeatState and switched off when a list drag
     * starts.
     */
    var wantRepeat = false
    /**
     * A value of -1 makes the next tick in repeat mode look up the line that contains the current
     * second. After that it keeps the index of the line being looped.
     */
    var repeatPosition = 0
    var repeatEndTime = 0.0
    /**
     * Set when a list drag starts. It is cleared on finger lift, on a tap of the play button, and
     * after the drag's seek. While it is set, and repeat is off, onCurrentSecond pauses the player
     * on every tick.
     */
    var isDragging = false
    /**
     * Tag of the list last touched: 0 for previous, 1 for current, 2 for next. The scroll listener
     * reacts only to that list, so the scrolls it makes on the other lists do not trigger it
     * again.
     */
    var mTouchedRvTag = 0
    /**
     * Once true, all four focus-repeat branches of onCurrentSecond are skipped.
     */
    var repeatEnd = false
    /**
     * Null until onReady and set back to null in onDestroy. Every call on it uses a safe call, so
     * player actions before ready or after destroy do nothing.
     */
    private var player: YouTubePlayer? = null
    /**
     * A placeholder until afterView replaces it. It is kept in a field so that onDestroy removes
     * the same listener instance that was added.
     */
    var youtubeListener: YouTubePlayerListener = object : AbstractYouTubePlayerListener() {}
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    var isLifting = false

    /**
     * Non-cancelable loading dialog that stays up during a bookmark change. updateBookmarkState
     * closes it, and so does the response-parse error path.
     */
    var loadingDialog : LoadingActivity? = null


    /**
     * AndroidAnnotations calls this once the injected views are bound. It registers the player
     * listener and one-shot layout listeners, which do the sizing after measurement. It then sends
     * the stage update if needed, starts the bookmark request (which later loads the subtitles),
     * and opens the usage log.
     */
    @AfterViews
    protected fun afterView() {
        context = this
        activity = this


        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)

        // Logs a video_view analytics event carrying both the server video id and the YouTube id.
        val bundle = Bundle()
        bundle.putString("videoId",videoId.toString())
        bundle.putString("videoUrl",youtubeVideoId)
        firebaseAnalytics.logEvent("video_view", bundle)

        // Mode 0 is a private preferences file. The romanization setting defaults to shown when it
        // has never been saved.
        val settings = activity.getSharedPreferences("turnOffRomanization", 0)
        turnOffRomanization = settings.getBoolean("turnOffRomanization", false)

        learningAM = ActivityManager.getInstance()
        learningAM.addActivity(activity)
        // Every built-in player control is hidden. Playback is controlled only through the overlay
        // button and the subtitle lists.
        playerView.playerUiController.showSeekBar(false)
        playerView.playerUiController.showCurrentTime(false)
        playerView.playerUiController.showBufferingProgress(false)
        playerView.playerUiController.showDuration(false)
        playerView.playerUiController.showFullscreenButton(false)
        playerView.playerUiController.showMenuButton(false)
        playerView.playerUiController.showPlayPauseButton(false)
        playerView.playerUiController.showYouTubeButton(false)
        // These stay disabled until onCurrentSecond first fires, so taps made before the video
        // actually plays cannot toggle playback or leave the screen.
        playPauseButtonLayout.isEnabled = false
        playPauseButtonLayout.isClickable = false
        nextButton.isClickable = false

        youtubeListener = object : AbstractYouTubePlayerListener(){
            // Sets up the lists, loads the video at startTime and pauses it at once. Playback
            // resumes here only if the tutorial flag was already saved as false. On a first run
            // the flag defaults to true, so the video waits for closeTutorial.
            override fun onReady(@NonNull youTubePlayer : YouTubePlayer) {
                setLayout()
                enableDisableView(playerView, false)
                youTubePlayer.loadVideo(youtubeVideoId, startTime.toFloat())
                player = youTubePlayer
                player?.pause()

                val playVideoFlag = activity.getSharedPreferences("playVideoFlag", 0)
                val isTutorialPending: Boolean = playVideoFlag.getBoolean("playVideoFlag", true)
                if (!isTutorialPending) {
                    player?.play()
                    isPlaying = true
                }
            }

            // Runs on each playback tick. The four focus-repeat branches are checked first and in
            // order. Only when none of them matches does the tick follow the subtitles, loop a
            // line in repeat mode, or pause during a drag.
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                super.onCurrentSecond(youTubePlayer, second)
                if(nextButton.isClickable == false){
                    playPauseButtonLayout.isEnabled = true
                    playPauseButtonLayout.isClickable = true
                    nextButton.isClickable = true
                }
                // Until the subtitles have loaded, the tick does nothing after enabling the
                // controls.
                if (currentSubTitleObjectList.size > 0) {
                    if (isEndVideo) {
                        if (second >= currentSubTitleObjectList[0].vend.toFloat()) isEndVideo = false
                    }


                    // First case: the focus line is the last line, and the second is past
                    // focusEndTime but still before that line's vpos. For example, with
                    // focusEndTime 12 and vpos 15, a tick at 12.3 seeks back to focusStartTime.
                    if (currentSubTitleObjectList[focusPosition].vpos > (second) && second >= (focusEndTime) && focusPosition == currentSubTitleObjectList.size - 1 && !repeatEnd) {
                        if (focusRepeatCount < 2) {
                            focusRepeatCount++
                            if (player != null) {
                                player?.seekTo(focusStartTime.toFloat())
                                player?.play()
                                isPlaying = true
                            }
                        } else {
                            repeatEnd = true
                            Log.d("RepeatPosition", "changePosition : $changePosition")
                        }
                    } else if (second >= (focusEndTime.toFloat()) && !repeatEnd && focusPosition == currentSubTitleObjectList.size - 1 && changePosition != currentSubTitleObjectList.size - 1) {
                        // Second case: the focus line is last, the second is past focusEndTime,
                        // and changePosition has not reached the last line.
                        Log.d("firstRepeatPosition2", "changePosition : ${changePosition}" + currentSubTitleObjectList.size)
                        if (focusRepeatCount < 2) {
                            focusRepeatCount++
                            if (player != null) {
                                player?.seekTo(focusStartTime.toFloat())
                                player?.play()
                                isPlaying = true
                            }
                        } else {
                            repeatEnd = true
                            Log.d("firstRepeatPosition", "changePosition : $changePosition")
                        }
                    } else if (second >= (focusEndTime.toFloat()) && !repeatEnd && second <= currentSubTitleObjectList[focusPosition].vpos.toFloat()) {
                        // Third case, for any focus line: the second lies between focusEndTime and
                        // the focus line's vpos.
                        if (focusRepeatCount < 2) {
                            focusRepeatCount++
                            if (player != null) {
                                player?.seekTo(focusStartTime.toFloat())
                                player?.play()
                                isPlaying = true
                            }
                        } else {
                            repeatEnd = true
                            Log.d("secondRepeatPosition", "changePosition : $changePosition")
                        }
                    } else if (second >= (endTime.toFloat()) && !repeatEnd && focusPosition == currentSubTitleObjectList.size - 1) {
                        // Fourth case: the focus line is last and playback has passed endTime. It
                        // seeks back to the focus start instead of letting the window-end rewind
                        // run.
                        if (focusRepeatCount < 2) {
                            focusRepeatCount++
                            if (player != null) {
                                player?.seekTo(focusStartTime.toFloat())
                                player?.play()
                                isPlaying = true
                            }
                        } else {
                            repeatEnd = true
                        }
                    } else {
                        if (wantRepeat) {
                            for (i in 0 until currentSubTitleObjectList.size) {
                                if (repeatPosition < 0) {
                                    if (i < currentSubTitleObjectList.size - 1) {
                                        if (currentSubTitleObjectList[i + 1].vpos.toFloat() >= second) {
                                            repeatPosition = i
                                            repeatEndTime = currentSubTitleObjectList[repeatPosition + 1].vpos
                                            break
                                        }
                                    } else {
                                        repeatPosition = i
                                        repeatEndTime = endTime
                                    }
                                }
                            }
                            // Each time the tick reaches the looped line's end, playback seeks
                            // back to that line's vpos. In the example above, reaching 9 seeks to
                            // 4.
                            if (second >= repeatEndTime.toFloat()) {
                                if (player != null) {
                                    player?.seekTo(currentSubTitleObjectList[repeatPosition].vpos.toFloat())
                                    player?.play()
                                    Log.d("playCheck", "repeatEndTime.toF")
                                }
                                isPlaying = true
                            }
                        } else if (!isDragging) {

                            // Once playback passes the last line's start, repeatEnd is set and the
                            // focus repeats stop.
                            if (repeatPosition != currentSubTitleObjectList.size && currentSubTitleObjectList[currentSubTitleObjectList.size - 1].vpos < (second)) {
                                repeatEnd = true
                            }
                            // End of the window: pause, rewind to startTime and restart the line
                            // tracking at 0. isEndVideo is set so that lifting a finger will not
                            // restart playback.
                            if (second >= (endTime.toFloat())) {
                                if (player != null) {
                                    player?.pause()
                                    isPlaying = false
                                    player?.seekTo(startTime.toFloat())
                                    changePosition = 0
                                    isEndVideo = true
                                    lastSentence = false

                                }
                            } else if (changePosition <= currentSubTitleObjectList.size - 1) {
                                if (currentSubTitleObjectList[changePosition].vpos < (second) && currentSubTitleObjectList[changePosition].vend >= (second)) {
                                    if (changePosition == currentSubTitleObjectList.size - 1 && !lastSentence) {
                                        lastSentence = true
                                        previousSubTitleRecyclerView.smoothScrollToPosition(changePosition)
                                        currentSubTitleRecyclerView.smoothScrollToPosition(changePosition)
                                        nextSubTitleRecyclerView.smoothScrollToPosition(changePosition)
                                    } else if (changePosition < currentSubTitleObjectList.size - 1) {
                                        lastSentence = false
                                        previousSubTitleRecyclerView.smoothScrollToPosition(changePosition)
                                        currentSubTitleRecyclerView.smoothScrollToPosition(changePosition)
                                        nextSubTitleRecyclerView.smoothScrollToPosition(changePosition)
                                    }
                                    // On the last line changePosition stays at the last index.
                                    // lastSentence then stops the repeated scrolling.
                                    if (changePosition < currentSubTitleObjectList.size - 1) changePosition += 1
                                }
                            }
                            val shownPosition = if (changePosition == 0) changePosition else changePosition - 1
                            for (i in 0 until currentSubTitleObjectList[shownPosition].dictsList.size) {
                                if (i == currentSubTitleObjectList[shownPosition].dictsList.size - 1) {
                                    currentSubTitleObjectList[shownPosition].dictsList[i].title + ": " + currentSubTitleObjectList[shownPosition].dictsList[i].desc
                                } else {
                                    currentSubTitleObjectList[shownPosition].dictsList[i].title +
                                            ": " +
                                            currentSubTitleObjectList[shownPosition].dictsList[i].desc +
                                            ", "
                                }
                            }
                        } else {
                            // Reached while a drag is in progress with repeat off: every tick
                            // pauses the player until the drag ends.
                            if (player != null) {
                                player?.pause()
                                isPlaying = false
                            }
                        }

                    }
                }
            }

            // Keeps isPlaying and the overlay in step with the player's real state. This also
            // covers pauses and plays that did not start from the overlay.
            override fun onStateChange(youtubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                super.onStateChange(youtubePlayer, state)
                Log.d("playerState", "state -> $state")
                if (state == PlayerConstants.PlayerState.PAUSED) {
                    isPlaying = false
                    playPauseButtonLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.youtube_player_play_button_layout))
                    playPauseButton.setImageDrawable(getDrawable(R.drawable.icon_play_242x242))
                    goToOriginalVideo.visibility = View.VISIBLE
                    Log.d("playerState", "state Paused : $state")
                } else if (state == PlayerConstants.PlayerState.PLAYING) {
                    isPlaying = true
                    Log.d("playerState", "state Playing : $state")
                    playPauseButtonLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                    playPauseButton.setImageDrawable(null)
                    goToOriginalVideo.visibility = View.GONE
                    nextButton.isClickable = true
                    nextButton.isEnabled = true
                } else if (state == PlayerConstants.PlayerState.VIDEO_CUED) {
                    Log.d("playerState", "state Cued : $state")
                } else if (state == PlayerConstants.PlayerState.UNSTARTED) {
                    // When the player reports UNSTARTED and another activity is at the top of the
                    // task, the player is paused so it does not start while this screen is not in
                    // front.
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                    val componentName = activityManager.getRunningTasks(1)[0].topActivity!!
                    if (componentName.className != PlayVideoWithSubtitleActivity_::class.java.name) {
                        youtubePlayer.pause()
                    }
                }
            }
        }
        // The player view and all its children are disabled, so touches reach the overlay and
        // lists rather than the embedded player.
        playerView.addYouTubePlayerListener(youtubeListener)
        playerView.setActivated(false)
        playerView.isClickable = false
        playerView.isEnabled = false
        enableDisableView(playerView, false)

        // Centres the toolbar title, with a 10px right margin.
        val toolbarTitleParams = Toolbar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT)
        toolbarTitleParams.gravity = Gravity.CENTER
        toolbarTitleParams.rightMargin = 10
        toolbarTitle.layoutParams = toolbarTitleParams

        // Closes any earlier loading dialog unless the activity is finishing, shows a fresh one,
        // and requests the opposite of the current bookmark state.
        toolbarIcon.setOnClickListener {
            if(loadingDialog != null){
                if(!activity.isFinishing) {
                    loadingDialog?.dismiss()
                }
            }
            loadingDialog = LoadingActivity(context)
            loadingDialog?.setCancelable(false)
            loadingDialog?.show()
            setBookMark(!isBookmark)
            Log.d("test", "clickTest")
        }

        // The toolbar is set as the action bar twice: first plain, then with the back icon as
        // navigation. Home-as-up sends taps to onOptionsItemSelected.
        val sdToolbar = SDToolbarActivity.getToolbar(activity)!!
        setActionBar(sdToolbar.getToolbar())
        sdToolbar.setToolbarTitle("Step1", ContextCompat.getColor(context, R.color.main_content_korean_text_color))
        sdToolbar.setToolbarBackground(android.R.color.white)
        val drawable = ContextCompat.getDrawable(context, R.drawable.title_icon_back)
        setActionBar(sdToolbar.getToolbarNavigation(drawable!!))
        val actionBar = actionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        // Full screen width in pixels, used to size the player at 16:9.
        val wm = activity.windowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val realWidth = metrics.widthPixels

        wholeRecyclerViewLayout.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Runs once, after the container is measured. It sets the list heights, then
                // either shows the tutorial or plays. If onReady has not run yet, player is still
                // null and the play call does nothing.
                wholeRecyclerViewLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)


                wholeLayoutHeight = wholeRecyclerViewLayout.height
                nextHeight = (wholeLayoutHeight * 0.75).toInt() - convertDpToPx(context, 2f).toInt()
                currentHeight = (wholeLayoutHeight * 0.75).toInt() - convertDpToPx(context, 2f).toInt()

                val settings = activity.getSharedPreferences("playVideoFlag", 0)
                val isTutorialPending: Boolean = settings.getBoolean("playVideoFlag", true)
                if (isTutorialPending) {
                    showFirstDialog()
                } else {
                    player?.play()
                }

            }
        })

        // This one-shot listener gives the player a 16:9 height once the layout is measured.
        // Example: 1080px wide gives 1080 * 0.5625 = 607.5, rounded to 608px.
        playerView.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                playerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val height = Math.round(realWidth * 0.5625f)

                val playerParams = RelativeLayout.LayoutParams(realWidth, height)
                playerParams.addRule(RelativeLayout.BELOW, R.id.video_play_actionbar)
                playerView.layoutParams = playerParams
            }
        })

        /////레이아웃 세팅 후 위치 정정///////
        previousSubTitleRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Gives the previous list a height of previousHeight.
                previousSubTitleRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val parm = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        previousHeight)
                previousSubTitleRecyclerView.layoutParams = parm

            }
        })

        currentSubTitleRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Gives the current list a height of currentHeight and places the caption hint at
                // one sixth of it; for example, 596px gives a top margin of 99px. The upper line
                // takes the list's new top margin, which is 0, and is hidden. The bottom line sits
                // just below the list.
                currentSubTitleRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val parm = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        currentHeight)
                val parm2 = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                parm2.topMargin = currentHeight / 6
                hideCaptionTextView.layoutParams = parm2
                currentSubTitleRecyclerView.layoutParams = parm
                val recyclerViewUpperLayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        convertDpToPx(context, 1f).toInt())
                recyclerViewUpperLayoutParams.topMargin = (currentSubTitleRecyclerView.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                currentSubTitleUpperLine.layoutParams = recyclerViewUpperLayoutParams
                currentSubTitleUpperLine.visibility = View.GONE
                val recyclerViewBottomLayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        convertDpToPx(context, 1f).toInt())
                recyclerViewBottomLayoutParams.addRule(RelativeLayout.BELOW, R.id.current_subtitle_recyclerview)
                currentSubTitleBottomLine.layoutParams = recyclerViewBottomLayoutParams
            }
        })

        nextSubTitleRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {

            override fun onGlobalLayout() {

                // Pushes the next list down by 25% of the container. For example, an 800px
                // container gives a margin of 200px and a height of 596px, ending 4px short of the
                // bottom.
                nextSubTitleRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val parm = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        nextHeight)
                parm.topMargin = (wholeLayoutHeight * 0.25).toInt()
                nextSubTitleRecyclerView.layoutParams = parm

            }
        })

        // The snap helper is attached only to the current list. The other lists follow its
        // position through sync_scroll_listener.
        val currentSubTitleLinearScrollHelper = StartSnapHelper()
        currentSubTitleLinearScrollHelper.attachToRecyclerView(currentSubTitleRecyclerView)
        // The stage update is sent only when the caller passed stage level 0.
        if (stageLevel == 0) {
            setStageState()
        }
        // Starts the request chain: bookmark state, then subtitles, then adapters.
        getVideoState()
        // Opens a usage-log record, stamps its creation, attaches the video id and saves it.
        cuseLog = ContentsUseLog(context)
        cuseLog?.creatAt()
        cuseLog?.setMVideoId(videoId)
        cuseLog?.saveData()

        // The previous list is hidden, but it still receives every scroll and adapter change.
        previousSubTitleRecyclerView.visibility = View.GONE

    }

    /**
     * Runs on the main thread. It waits for the play button to be laid out, then places the
     * tutorial pointer with weight 2, a top margin of half the button width and a right margin of
     * twice that width. For example, a 120px button gives margins of 60px and 240px. It shows the
     * overlay and locks the next button until closeTutorial.
     */
    @UiThread
    open fun showFirstDialog(){

        playPauseButton.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {

            override fun onGlobalLayout() {

                playPauseButton.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val buttonWidth = playPauseButton.width
                val tutorialImageParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f)
                tutorialImageParams.gravity = Gravity.CENTER
                tutorialImageParams.setMargins(0,buttonWidth/2,buttonWidth*2,0)
                playPauseTutorialLayout.layoutParams = tutorialImageParams

                tutorialBackgroundLayout.visibility = View.VISIBLE
                changeSubtitleTutorialImage.visibility = View.VISIBLE
                changeRepeatTutorialImage.visibility = View.VISIBLE
                scrollTutorialImage.visibility = View.VISIBLE

                playPauseTutorialL.visibility = View.VISIBLE
                nextStepTutorialImage.visibility = View.VISIBLE
                closeTutorialImage.visibility = View.VISIBLE
                tutorialBackgroundLayout.visibility = View.VISIBLE
                tutorialBackgroundLayout.isClickable = true
                changeSubtitleTutorialImage.bringToFront()
                changeRepeatTutorialImage.bringToFront()
                scrollTutorialImage.bringToFront()
                playPauseTutorialL.bringToFront()
                nextStepTutorialImage.bringToFront()
                closeTutorialImage.bringToFront()

                nextButton.isClickable = false
            }
        })
    }


    /**
     * Runs on a background thread. It copies the saved token into the shared UserInfo.mToken and
     * sends val=1 for this video. The call runs asynchronously with 30-second timeouts. Failure is
     * only logged and never retried.
     */
    @Background

    open fun setStageState() {
        val map1 = HashMap<String, Any>()
        map1["val"] = 1.toString()
        val settings = activity.getSharedPreferences("token", 0)
        UserInfo.mToken = settings.getString("preferToken", "")
        val request = ServerApiManagerClass.setVideoStageState(ServerApi.VIDEO, map1,
                UserInfo.mToken, videoId.toString())
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
                Log.d("failRequest", "failure setStageState")
            }

            // The response body is parsed only to check that it is JSON and is then logged.
            // stageLevel changes to 1 on the OkHttp callback thread.
            override fun onResponse(call: okhttp3.Call, response: Response) {
                val str: String
                try {
                    str = response.body()?.string()!!
                    val jobject = JSONObject(str)

                    Log.d("setStage", jobject.toString())
                    stageLevel = 1
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Pauses playback and asks for confirmation. On confirm it tries the YouTube app first and
     * falls back to any app that handles the youtu.be link. It then records in the usage log that
     * YouTube was opened.
     */
    @Click(R.id.go_to_original_video)
    fun gotoOriginalVideo(){
        player?.pause()
        isPlaying = false

        SDAlertDialog.getconfirmCancelDialog(context, R.string.app_name, R.string.go_to_original_video_text, { dialog, which ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("https://youtu.be/" + youtubeVideoId)).setPackage("com.google.android.youtube"))
            } catch (ex: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("https://youtu.be/" + youtubeVideoId)))
            }

            cuseLog?.setMYoutubeUsed(true)
            cuseLog?.saveData()

        }, { dialog, which -> dialog.dismiss() }).setCancelable(false).show()
    }

    /**
     * Saves the tutorial flag as false, so later launches start playing from onReady and the
     * layout listener. It then hides the whole overlay, unlocks the next button and starts
     * playback.
     */
    @Click(R.id.close_tutorial_layout)
    fun closeTutorial(){
        val settings = activity.getSharedPreferences("playVideoFlag", 0)
        val editor = settings.edit()
        editor.putBoolean("playVideoFlag", false)
        editor.apply()

        changeSubtitleTutorialImage.visibility = View.GONE
        changeRepeatTutorialImage.visibility = View.GONE
        scrollTutorialImage.visibility= View.GONE
        playPauseTutorialL.visibility = View.GONE
        nextStepTutorialImage.visibility = View.GONE
        closeTutorialImage.visibility = View.GONE
        tutorialBackgroundLayout.visibility = View.GONE
        nextButton.isClickable = true
        player?.play()
        isPlaying = true
    }

    /**
     * Cycles the caption mode and records the new mode in the usage log. It then pushes the flags
     * to all three adapters, and notifyDataSetChanged makes each adapter redraw every row.
     */
    @Click(R.id.change_subtitle_imageview)
    fun changeSubtitle() {
        if (isKoreanEnglish) {
            //change korean
            subTitleStateImageView.setImageResource(R.drawable.view_icon_cation_kor)
            isKoreanEnglish = false
            isOnlyKorean = true
            isNoCaption = false
            hideCaptionTextView.visibility = View.INVISIBLE

            if(cuseLog != null) {
                cuseLog?.stateKorean()
            }

        } else if (isOnlyKorean) {
            //change caption
            subTitleStateImageView.setImageResource(R.drawable.view_icon_cation_no)
            isKoreanEnglish = false
            isOnlyKorean = false
            isNoCaption = true
            hideCaptionTextView.visibility = View.INVISIBLE
            if(cuseLog != null) {
                cuseLog?.stateHidden()
            }


        } else {
            //change englist and korean
            subTitleStateImageView.setImageResource(R.drawable.view_icon_cation_kor_eng)
            isKoreanEnglish = true
            isOnlyKorean = false
            isNoCaption = false
            hideCaptionTextView.visibility = View.INVISIBLE
            if(cuseLog != null) {
                cuseLog?.stateDefault()
            }

        }
        if(cuseLog != null) {
            cuseLog?.saveData()
        }

        currentSubTitleAdapter?.setSubtitleOption(isKoreanEnglish, isOnlyKorean, isNoCaption)
        currentSubTitleAdapter?.notifyDataSetChanged()
        previousSubTitleAdapter?.setSubtitleOption(isKoreanEnglish, isOnlyKorean, isNoCaption)
        previousSubTitleAdapter?.notifyDataSetChanged()
        nextSubTitleAdapter?.setSubtitleOption(isKoreanEnglish, isOnlyKorean, isNoCaption)
        nextSubTitleAdapter?.notifyDataSetChanged()
        Log.d("subtitleState Array", "array : ${subtitleState.iterator()}")
    }

    /**
     * Turning repeat on sets repeatPosition to -1, so the next tick picks the line that contains
     * the current second. Turning it off only clears the flag. Either way the usage log is saved.
     */
    @Click(R.id.change_repeat_imageview)
    fun changeRepeatState() {
        if (wantRepeat) {
            wantRepeat = false
            cuseLog?.setMReplayUsed(false)
            repeatImageView.setImageResource(R.drawable.view_icon_repeat_off)
        } else {
            wantRepeat = true
            cuseLog?.setMReplayUsed(true)
            repeatImageView.setImageResource(R.drawable.view_icon_repeat_on)
            repeatPosition = -1
        }
        cuseLog?.saveData()
    }

    /**
     * Pauses playback and opens the detail screen, passing the focus data, the full current
     * subtitle list and the bookmark and stage state. The button is locked while the start call
     * runs and unlocked right after. onStop also unlocks it.
     */
    @Click(R.id.next_button)
    fun clickNext() {
        nextButton.isClickable = false
        player?.pause()
        //push detail subtitles
        DetailSubTitleActivity_.intent(context).youtubeVideoId(youtubeVideoId).focusKoreanSub(focusKoreanSub).focusVB(focusVB).subtitleLink(subtitleLink).focusStartTime(focusStartTime).currentSubTitleObjectList(currentSubTitleObjectList).focusEndTime(focusEndTime).videoId(videoId).isBookmark(isBookmark).stageLevel(stageLevel).start()
        nextButton.isClickable = true
    }

    /**
     * Called from onReady. Each list gets a vertical layout manager and a tag of 0, 1 or 2 for
     * sync_scroll_listener to compare against, plus the shared scroll listener. The touch
     * listeners on the previous and next lists only record which list was touched. The current
     * list uses recycler_touch_listener, which also pauses and resumes playback.
     */
    fun setLayout() {

        val previousLayoutManager = MyCustomLayoutManager(activity)
        previousLayoutManager.orientation = LinearLayoutManager.VERTICAL
        previousSubTitleRecyclerView.layoutManager = previousLayoutManager
        previousSubTitleRecyclerView.tag = 0
        previousSubTitleRecyclerView.addOnScrollListener(sync_scroll_listener)
        previousSubTitleRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                mTouchedRvTag = rv.tag as Int
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
        val currentLayoutManager = MyCustomLayoutManager(activity)
        currentLayoutManager.orientation = LinearLayoutManager.VERTICAL
        currentSubTitleRecyclerView.layoutManager = currentLayoutManager
        currentSubTitleRecyclerView.tag = 1
        currentSubTitleRecyclerView.addOnScrollListener(sync_scroll_listener)
        currentSubTitleRecyclerView.addOnItemTouchListener(recycler_touch_listener)
        val nextLayoutManager = MyCustomLayoutManager(activity)
        nextLayoutManager.orientation = LinearLayoutManager.VERTICAL
        nextSubTitleRecyclerView.layoutManager = nextLayoutManager
        nextSubTitleRecyclerView.tag = 2
        nextSubTitleRecyclerView.addOnScrollListener(sync_scroll_listener)
        nextSubTitleRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                mTouchedRvTag = rv.tag as Int
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        playPauseButtonLayout.isEnabled = true
        playPauseButtonLayout.setClickable(true)
    }

    /**
     * Multiplies dp by the screen density. For example, 2dp at density 3.0 gives 6px.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return dp * (metrics.density)
    }

    /**
     * Chooses pause or play from isPlaying and updates the overlay to match. Playing also clears
     * isDragging, so onCurrentSecond stops pausing on each tick.
     */
    @Click(R.id.play_image_button_layout)
    fun clickPlayButton() {
        if (isPlaying) {
            playPauseButtonLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.youtube_player_play_button_layout))
            playPauseButton.setImageDrawable(getDrawable(R.drawable.icon_play_242x242))
            goToOriginalVideo.visibility = View.VISIBLE
            player?.pause()
            isPlaying = false

        } else {
            playPauseButtonLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            playPauseButton.setImageDrawable(null)
            goToOriginalVideo.visibility = View.GONE
            player?.play()
            isPlaying = true
            isDragging = false
        }

    }

    /**
     * Sets the enabled state on the view and then, depth-first, on every descendant.
     */
    fun enableDisableView(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.getChildCount()) {
                val child: View = view.getChildAt(i)
                enableDisableView(child, enabled)
            }
        }
    }


    /**
     * Runs on a background thread and sends the requested flag. The icon and isBookmark come from
     * the server's "marked" field, not from the requested flag. A network failure or an unparsable
     * body opens retry phase 2, which sends the same flag again.
     */
    @Background
    open fun setBookMark(bookmarkFlag: Boolean) {
        val map = HashMap<String, Any>()
        map["val"] = bookmarkFlag.toString()
        val settings = activity.getSharedPreferences("token", 0)
        UserInfo.mToken = settings.getString("preferToken", "")
        val request = ServerApiManagerClass.setChangeBookmark(ServerApi.VIDEO, map,
                UserInfo.mToken, videoId.toString())
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
                if(!activity.isFinishing) {
                    showRetryDialog(2, bookmarkFlag)
                }
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val str: String
                try {
                    str = response.body()?.string()!!
                    val jobject = JSONObject(str)
                    val bookmarkStatus = jobject.getBoolean("marked")
                    updateBookmarkState(bookmarkStatus)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    if(!activity.isFinishing) {
                        loadingDialog?.dismiss()
                        showRetryDialog(2, bookmarkFlag)
                    }
                }
            }
        })

    }

    /**
     * Runs on the main thread. It stores the server's bookmark state, picks the matching icon, and
     * closes the loading dialog unless the activity is finishing.
     */
    @UiThread
    open fun updateBookmarkState(isMarked: Boolean) {
        isBookmark = isMarked
        if (isBookmark) {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark_f)
        } else {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark)
        }
        if(!activity.isFinishing){
            loadingDialog?.dismiss()
        }
    }

    /**
     * First request of the chain, run on a background thread. It reads "bookmark" from the JSON
     * reply and passes it to succeedGetBookmarkState. A network failure offers retry phase 0. A
     * JSON error is only logged, and then the subtitles are never requested.
     */
    @Background
    open fun getVideoState() {
        val settings = activity.getSharedPreferences("token", 0)
        UserInfo.mToken = settings.getString("preferToken", "")
        val request = ServerApiManagerClass.getRequestVideoState(ServerApi.VIDEO,
                UserInfo.mToken, videoId.toString())

        val builder = OkHttpClient.Builder()
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)

        val client = builder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
                if(!activity.isFinishing) {
                    showRetryDialog(0, false)
                }
                Log.d("failRequest", "failure getVideoState")
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                val str: String
                try {
                    str = response.body()?.string()!!
                    val jobject = JSONObject(str)
                    val bookmarkStatus = jobject.getBoolean("bookmark")
                    succeedGetBookmarkState(bookmarkStatus)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("requestVideoState", " JSONException : $e")
                }
            }
        })

    }

    /**
     * Shared by all three lists, but it acts only on scrolls of the current list (tag 1), and only
     * when that list was the last one touched. Until it has been touched, mTouchedRvTag stays 0
     * and these scrolls are ignored; onCurrentSecond then scrolls all three lists itself.
     */
    private val sync_scroll_listener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.tag == mTouchedRvTag) {
                if (recyclerView.getTag() == 1) {
                        if (!isTouched && !isDragging) {
                            // findFirstCompletelyVisibleItemPosition returns -1 while no row is
                            // fully visible. In that case the recorded position is left unchanged.
                            if ((currentSubTitleRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() != -1) {
                                currentSubTitlePosition = (currentSubTitleRecyclerView.layoutManager
                                        as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                                Log.d("scrollposition", currentSubTitlePosition.toString())
                                previousSubTitleRecyclerView.scrollToPosition(currentSubTitlePosition)
                                nextSubTitleRecyclerView.scrollToPosition(currentSubTitlePosition)
                            }
                            // Passive path, for a scroll that is neither a drag nor just after a
                            // touch: it clears the paused look and plays.
                            playPauseButtonLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                            playPauseButton.setImageDrawable(null)
                            goToOriginalVideo.visibility = View.GONE
                            Log.d("playCheck", "onScrolled")
                            player?.play()
                        } else {
                            // Drag path: pause, copy the same scroll offset to the other lists,
                            // then make the snapped row the new playback point.
                            player?.pause()
                            isPlaying = false

                            previousSubTitleRecyclerView.scrollBy(dx, dy)
                            nextSubTitleRecyclerView.scrollBy(dx, dy)
                            if ((currentSubTitleRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() != -1) {
                                currentSubTitlePosition = (currentSubTitleRecyclerView.layoutManager
                                        as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                                changePosition = currentSubTitlePosition
                                Log.d("scrollposition", currentSubTitlePosition.toString())
                                if (requestDone) {
                                    player?.seekTo(currentSubTitleObjectList[currentSubTitlePosition].vpos.toFloat())
                                    for (i in 0 until currentSubTitleObjectList[currentSubTitlePosition].dictsList.size) {
                                        if (i == currentSubTitleObjectList[currentSubTitlePosition].dictsList.size - 1) {
                                            currentSubTitleObjectList[currentSubTitlePosition].dictsList[i].title + ": " + currentSubTitleObjectList[currentSubTitlePosition].dictsList[i].desc
                                        } else {
                                            currentSubTitleObjectList[currentSubTitlePosition].dictsList[i].title +
                                                    ": " +
                                                    currentSubTitleObjectList[currentSubTitlePosition].dictsList[i].desc +
                                                    ", "
                                        }
                                    }
                                    isDragging = false
                                    isTouched = false
                                    playPauseButtonLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                                    playPauseButton.setImageDrawable(null)
                                    goToOriginalVideo.visibility = View.GONE
                                    Log.d("playCheck", "scrollListener else()")
                                    player?.play()
                                    isPlaying = true
                                    subTitleStateImageView.isEnabled = true
                                    subTitleStateImageView.isClickable = true
                                }
                            }
                        }
                    }
                }
        }

        // Runs for scroll-state changes of all three lists, without checking the tag.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
         //   dragging: 1  settling: 2 idle: 0
            Log.d("scrollState", newState.toString())
            when (newState) {
                // Starting a drag locks the caption button and sets isDragging, which makes
                // onCurrentSecond pause. It also switches repeat off, updates the repeat icon, and
                // logs that scrolling was used.
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    subTitleStateImageView.isEnabled = false
                    subTitleStateImageView.isClickable = false
                    isDragging = true
                    wantRepeat = false
                    repeatImageView.setImageResource(R.drawable.view_icon_repeat_off)
                    cuseLog?.setMScrollUsed(true)
                    cuseLog?.saveData()
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    isLifting = true
                }
            }
            super.onScrollStateChanged(recyclerView, newState)

        }
    }

    /**
     * Attached only to the current list. Finger down pauses playback. Finger up ends the drag,
     * sets isTouched so that the next scroll event seeks to the snapped row, and resumes playback
     * unless the window end was just reached. It returns false, so the list still receives the
     * gesture and scrolls.
     */
    private val recycler_touch_listener: RecyclerView.OnItemTouchListener = object : RecyclerView.OnItemTouchListener {


        override fun onInterceptTouchEvent(outerRv: RecyclerView, outerRvMotionEvent: MotionEvent): Boolean {
            mTouchedRvTag = outerRv.tag as Int
            if (outerRvMotionEvent.action == MotionEvent.ACTION_DOWN) {
                isTouchSubtitle = true
                player?.pause()
                isPlaying = false

                Log.d("pauseplayer", "1")
            }
            if (outerRvMotionEvent.action == MotionEvent.ACTION_UP) {
                isTouchSubtitle = false
                isDragging = false
                isTouched = true
                Log.d("playCheck", "ACTION_UP")
                if (!isEndVideo) {
                    player?.play()
                    isPlaying = true
                }
            }
            return false
        }

        override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {
            Log.d("test", "test")

        }

        override fun onRequestDisallowInterceptTouchEvent(disableIntercept: Boolean) {}
    }


    /**
     * Posted to the main thread because it is called from OkHttp callbacks. Phase 0 retries the
     * bookmark-state request, phase 1 the subtitles, and any other value the bookmark change with
     * the same flag. The dialog cannot be cancelled, so the only way out is to retry.
     */
    @UiThread
    open fun showRetryDialog(phase: Int, bookmarkFlag: Boolean) {
        SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg) { dialog, which ->
            when(phase){
                0 -> {
                    getVideoState()
                }
                1 -> {
                    getSubTitleList()
                }

                else -> {
                    setBookMark(bookmarkFlag)
                }
            }
            dialog.dismiss()
        }.setCancelable(false).show()}

    /**
     * Runs on the main thread. It sets the icon and stores the state, then requests the subtitles,
     * so subtitles load only after the bookmark state has arrived.
     */
    @UiThread
    open fun succeedGetBookmarkState(bookmark: Boolean) {
        if(bookmark) {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark_f)
        }else{
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark)
        }
        isBookmark = bookmark
        getSubTitleList()
    }

    /**
     * Runs on a background thread and asks for Korean subtitles for this video. A network failure
     * offers retry phase 1. Any exception thrown while building the lists is caught and logged,
     * and then setSubTitleData does not run.
     */
    @Background
    open fun getSubTitleList() {
        val settings = activity.getSharedPreferences("token", 0)
        UserInfo.mToken = settings.getString("preferToken", "")
        val map1 = HashMap<String, Any>()
        map1["lang"] = "ko"
        val request = ServerApiManagerClass.getRequestVideoSuttile(ServerApi.SUBTITLE_VIDEO,
                videoId.toString(), map1, UserInfo.mToken)

        val builder = OkHttpClient.Builder()
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                e.printStackTrace()
                if(!activity.isFinishing) {
                    showRetryDialog(1, false)
                }
                Log.d("failRequest", "failure getVideoState")
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // If the response fails or is empty, it is closed unread; nothing is shown and no
                // retry dialog appears.
                if (response.isSuccessful && response.body() != null) {
                    // All three lists are cleared and refilled, so a retry does not duplicate
                    // rows. For example, lines A, B and C give previous as [empty, A, B], current
                    // as [A, B, C] and next as [B, C, empty].
                    try {
                        val str = response.body()?.string()!!
                        val jsonArray = JSONArray(str)
                        previousSubTitleObjectList.clear()
                        currentSubTitleObjectList.clear()
                        nextSubTitleObjectList.clear()
                        previousSubTitleObjectList.add(ObjectFocusSub())

                        for (i in 0 until jsonArray.length()) {
                            val jobject: JSONObject = jsonArray.getJSONObject(i)
                            val objectFocusSub: ObjectFocusSub = ObjectFocusSub(jobject)
                            previousSubTitleObjectList.add(objectFocusSub)
                            currentSubTitleObjectList.add(objectFocusSub)
                            nextSubTitleObjectList.add(objectFocusSub)
                        }

                        // If the array is empty, removing index 0 from the empty next list throws.
                        // The generic catch handles it, and no adapter is set.
                        previousSubTitleObjectList.removeAt(previousSubTitleObjectList.size - 1)
                        nextSubTitleObjectList.removeAt(0)
                        nextSubTitleObjectList.add(ObjectFocusSub())
                        setSubTitleData()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.d("subtitle JSONException", e.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d("subtitle JSONException", e.toString())
                    }

                } else {
                    response.close()
                }
            }
        })
    }

    /**
     * Runs on the main thread. It uses the heights computed by the layout listener, so that
     * listener must run first for the rows to get their sizes. It marks the request as done and
     * then finds the focus line.
     */
    @UiThread
    open fun setSubTitleData() {
        previousSubTitleAdapter = PreviousCurrentSubTitleAdapter(context, activity, previousSubTitleObjectList, previousHeight)
        currentSubTitleAdapter = CurrentSubTitleAdapter(context, activity, currentSubTitleObjectList)
        nextSubTitleAdapter = NextCurrentSubTitleAdapter(context, activity, currentSubTitleObjectList, nextHeight)

        previousSubTitleRecyclerView.adapter = previousSubTitleAdapter
        currentSubTitleRecyclerView.adapter = currentSubTitleAdapter
        nextSubTitleRecyclerView.adapter = nextSubTitleAdapter

        requestDone = true
        for (i in currentSubTitleObjectList.indices) {
            if (currentSubTitleObjectList[i].vpos == (focusStartTime)) {
                // If no vpos exactly equals focusStartTime, focusPosition stays 0. If several
                // lines match, the last match wins because the loop does not stop.
                focusPosition = i
                if (focusPosition == currentSubTitleObjectList.size - 1) focusPosition = currentSubTitleObjectList.size - 1 else (focusPosition++)
            }
        }

    }


    /**
     * Each row is previousSubtitleHeight tall, with the Korean text in its top half, centred. Of
     * the three mode flags, only isNoCaption affects binding.
     */
    class PreviousCurrentSubTitleAdapter(val context: Context, val activity: Activity, private val subTitleList: ArrayList<ObjectFocusSub>, private val previousSubtitleHeight: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var isKoreanEnglish: Boolean = true
        var isOnlyKorean: Boolean = false
        private var isNoCaption = false

        fun setSubtitleOption(koreanEnglish: Boolean, onlyKorean: Boolean, noCaption: Boolean) {
            this.isKoreanEnglish = koreanEnglish
            this.isOnlyKorean = onlyKorean
            this.isNoCaption = noCaption
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.items_not_current_subtitle, parent, false)
            val itemParam = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    previousSubtitleHeight)
            itemParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            val holder = NotCurrentSubTitleViewHolder(view)
            holder.itemView.layoutParams = itemParam
            val subParm = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    previousSubtitleHeight / 2)
            itemParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            holder.subTitleTextView.layoutParams = subParm
            holder.subTitleTextView.gravity = Gravity.CENTER
            return holder
        }

        override fun getItemCount(): Int {
            return subTitleList.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as NotCurrentSubTitleViewHolder
            // With an empty list no row is bound, so the guard only protects against a list
            // emptied between the count and the bind.
            if (subTitleList.size > 0) {
                viewHolder.subTitleTextView.text = subTitleList[position].koreanSub.toString()
                if (isNoCaption) {
                    viewHolder.subTitleTextView.visibility = View.INVISIBLE
                } else {
                    viewHolder.subTitleTextView.visibility = View.VISIBLE
                }
            }

        }

        class NotCurrentSubTitleViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
            val subTitleTextView = rowView.findViewById<View>(R.id.not_current_subtitle_textview) as TextView

            init {
                subTitleTextView.gravity = Gravity.CENTER
            }
        }


    }

    /**
     * Each row is nextSubTitleHeight tall, with 20dp side margins and bottom alignment. Its text
     * takes the bottom third, vertically centred; for example, 596px gives a 198px text area.
     */
    class NextCurrentSubTitleAdapter(val context: Context, val activity: Activity, private val subTitleList: ArrayList<ObjectFocusSub>, private val nextSubTitleHeight: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var isKoreanEnglish: Boolean = true
        var isOnlyKorean = false
        private var isNoCaption = false

        fun setSubtitleOption(koreanEnglish: Boolean, onlyKorean: Boolean, noCaption: Boolean) {
            isKoreanEnglish = koreanEnglish
            isOnlyKorean = onlyKorean
            isNoCaption = noCaption
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.items_not_current_subtitle, parent, false)
            val parm = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    nextSubTitleHeight)
            parm.leftMargin = ((activity as PlayVideoWithSubtitleActivity).convertDpToPx(context, 20f)).toInt()
            parm.rightMargin = ((activity as PlayVideoWithSubtitleActivity).convertDpToPx(context, 20f)).toInt()
            parm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            val holder = NotCurrentSubTitleViewHolder(view)
            holder.itemView.layoutParams = parm
            val subParm = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    nextSubTitleHeight / 3)
            subParm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            holder.subTitleTextView.layoutParams = subParm
            holder.subTitleTextView.gravity = Gravity.CENTER_VERTICAL
            return holder
        }

        override fun getItemCount(): Int {
            return subTitleList.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as NotCurrentSubTitleViewHolder
            if (subTitleList.size > 0) {
                // Joins the row's dictionary entries as "title: desc", separated by ", ". Two
                // entries give "a: x, b: y", and no entries leave an empty string.
                var dictsText = ""
                if (subTitleList[position].dictsList.size > 0) {
                    for (i in 0..subTitleList[position].dictsList.size - 1) dictsText += if (i == subTitleList[position].dictsList.size - 1) {
                        subTitleList[position].dictsList[i].title + ": " + subTitleList[position].dictsList[i].desc
                    } else {
                        subTitleList[position].dictsList[i].title + ": " + subTitleList[position].dictsList[i].desc + ", "
                    }
                }
                viewHolder.subTitleTextView.text = dictsText
                if (isNoCaption) {
                    viewHolder.subTitleTextView.visibility = View.INVISIBLE
                } else {
                    viewHolder.subTitleTextView.visibility = View.VISIBLE
                }
            }

        }

        class NotCurrentSubTitleViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
            val subTitleTextView = rowView.findViewById<View>(R.id.not_current_subtitle_textview) as TextView

            init {
                subTitleTextView.gravity = Gravity.CENTER_VERTICAL
            }
        }


    }

    /**
     * Each row fills the list and shows Korean, pronunciation and translated lines. Which of them
     * are visible depends on the mode flags, and the caption-hidden image replaces all three in
     * no-caption mode.
     */
    class CurrentSubTitleAdapter(val context: Context, val activity: Activity, private val subTitleList: ArrayList<ObjectFocusSub>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var isKoreanEnglish = true
        var isOnlyKorean = false
        private var isNoCaption = false

        /**
         * Holds the most recently created row holder.
         */
        var currentSubtitleView : CurrentSubTitleViewHolder?=null

        fun setSubtitleOption(koreanEnglish: Boolean, onlyKorean: Boolean, noCaption: Boolean) {
            isKoreanEnglish = koreanEnglish
            isOnlyKorean = onlyKorean
            isNoCaption = noCaption
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.items_current_subtitle, parent, false)
            val currentTextParm = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            val holder = CurrentSubTitleViewHolder(view)
            holder.itemView.layoutParams = currentTextParm
            currentSubtitleView = holder
            return holder
        }

        override fun getItemCount(): Int {
            return subTitleList.size
        }

        @SuppressLint("SetTextI18n", "ResourceAsColor")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as CurrentSubTitleViewHolder
            if (subTitleList.size > 0) {
                viewHolder.koreanSubTitleTextView.text = subTitleList[position].koreanSub.toString()
                viewHolder.pronunciationSubTitleTextView.text = subTitleList[position].koreanVB.toString()
                viewHolder.globalSubTitleTextView.text = subTitleList[position].globalSub.toString()
                viewHolder.currentSubTitleLayout.gravity = Gravity.CENTER
                // Matching is by Korean text, so every row whose text equals focusKoreanSub gets
                // the focus colour.
                if ((activity as PlayVideoWithSubtitleActivity_).focusKoreanSub == subTitleList[position].koreanSub.toString()) {
                    viewHolder.koreanSubTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.focus_content_korean_text_color))
                } else {
                    viewHolder.koreanSubTitleTextView.setTextColor(ContextCompat.getColor(context, android.R.color.black))
                }

                // Korean and English shows all three lines. Korean only hides the translation, and
                // also the pronunciation when romanization is turned off. No captions hides all
                // three text lines and shows the hide image.
                if (isKoreanEnglish) {
                    viewHolder.koreanSubTitleTextView.visibility = View.VISIBLE
                    viewHolder.pronunciationSubTitleTextView.visibility = View.VISIBLE
                    viewHolder.globalSubTitleTextView.visibility = View.VISIBLE
                    viewHolder.hideCaptionImageView.visibility = View.INVISIBLE
                } else if (isOnlyKorean) {
                    viewHolder.koreanSubTitleTextView.visibility = View.VISIBLE
                    if ((activity as PlayVideoWithSubtitleActivity).turnOffRomanization) {
                        viewHolder.pronunciationSubTitleTextView.visibility = View.INVISIBLE
                    } else {
                        viewHolder.pronunciationSubTitleTextView.visibility = View.VISIBLE
                    }
                    viewHolder.globalSubTitleTextView.visibility = View.INVISIBLE
                    viewHolder.hideCaptionImageView.visibility = View.INVISIBLE
                } else {
                    viewHolder.koreanSubTitleTextView.visibility = View.INVISIBLE
                    viewHolder.pronunciationSubTitleTextView.visibility = View.INVISIBLE
                    viewHolder.globalSubTitleTextView.visibility = View.INVISIBLE
                    viewHolder.hideCaptionImageView.visibility = View.VISIBLE
                }
            }

        }

        class CurrentSubTitleViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
            val currentSubTitleLayout = rowView.findViewById<View>(R.id.current_subtitle_laytout) as RelativeLayout
            val koreanSubTitleTextView = rowView.findViewById<View>(R.id.current_korean_subtitle) as TextView
            val pronunciationSubTitleTextView = rowView.findViewById<View>(R.id.current_pronunciation_subtitle) as TextView
            val globalSubTitleTextView = rowView.findViewById<View>(R.id.current_global_subtitle) as TextView
            val hideCaptionImageView = rowView.findViewById<View>(R.id.hide_caption_image) as ImageView
        }


    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Closes any open timing session, then starts timing "Step1" and reloads the saved usage log.
     */
    override fun onResume() {
        super.onResume()
        UseTimeManage.getInstance().checkStateEnd()
        UseTimeManage.getInstance().setStartMilli("Step1")
        cuseLog?.LoadData()
    }

    /**
     * Pauses playback and records the end of the "Step1" timing for this video. This pairs with
     * the start recorded in onResume.
     */
    override fun onPause() {
        super.onPause()
        if (player != null) {
            player?.pause()
            isPlaying = false
        }
        UseTimeManage.getInstance().setEndMilli("Step1", videoId)
    }

    override fun onStop() {
        super.onStop()
        // Unlocks the next button so it works again when the user returns from the detail screen.
        nextButton.isClickable = true
    }

    /**
     * Removes the listener from both the view and the player, sets player to null so later safe
     * calls do nothing, and releases the player view.
     */
    override fun onDestroy() {
        super.onDestroy()
        learningAM.removeActivity(activity)
        playerView.removeYouTubePlayerListener(youtubeListener)
        if (player != null) {
            player?.removeListener(youtubeListener)
        }
        player = null
        playerView.release()
    }

    /**
     * Home clears the usage log and finishes every activity in the registry, not just this one.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            cuseLog?.LoadData()
            cuseLog?.clearData()
            learningAM.finishAllActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called. Back clears the usage log and finishes every registered activity
     * through learningAM.
     */
    override fun onBackPressed() {
        cuseLog?.LoadData()
        cuseLog?.clearData()
        learningAM.finishAllActivity()
    }
}
