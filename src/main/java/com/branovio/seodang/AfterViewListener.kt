/*
 * Controls the quiz screen's YouTube player through callbacks, keeping all state on the
 * QuizActivity passed in. onReady loads the clip at startTime, pauses it, stores the player on the
 * activity and then shows the first dialog or starts playback, depending on the quizFlag
 * preference. onCurrentSecond keeps playback inside the startTime to endTime window. onStateChange
 * handles a pause after a correct answer: it opens the next-video dialog or the rating dialog,
 * raises a stored watch count and may show a share or review prompt. For any other pause, and on
 * play, it updates the play and pause controls.
 */
package com.branovio.seodang

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import com.branovio.seodang.Dialog.NextVideoDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.util.SDAlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import java.util.Date
import java.util.TimeZone

/**
 * Drives the quiz screen's player. remoteConfig supplies the share_count and review_count values
 * read when a prompt may be due.
 */
class AfterViewListener( var quizActivity: QuizActivity,  var remoteConfig: FirebaseRemoteConfig) : AbstractYouTubePlayerListener() {

    override fun onReady(youTubePlayer: YouTubePlayer) {

        //Init YoutubePlayer
        if (quizActivity.isQuiz) {
            // In quiz mode the clip comes from quizList at quizPosition.
            val url = quizActivity.quizList[quizActivity.quizPosition].videoUrl
            // loadVideo takes its start position in seconds as a Float, so the integer startTime
            // is converted here.
            youTubePlayer.loadVideo(url, quizActivity.startTime.toFloat())

            val tz: TimeZone = TimeZone.getTimeZone("UTC")
            // This changes the timezone on the activity's shared formatter, so any later use of
            // simpleDateFormat also formats in UTC; the formatter must already be set, or the !!
            // throws.
            quizActivity.simpleDateFormat!!.timeZone = tz
            val timeStamp: String = quizActivity.simpleDateFormat!!.format(Date())
            // A value of 0 means no start date is recorded yet. The date is passed on to the next
            // QuizActivity through the intent below, so it keeps the first clip's start across the
            // whole chain.
            if (quizActivity.firstQuizStartDate == 0L) {
                quizActivity.firstQuizStartDate = Date().time
            }
            // Both lists grow together, so the same index pairs a start timestamp with the
            // subtitle id of that clip.
            quizActivity.quizStartTimeList.add(timeStamp)
            quizActivity.quizSubTitleIdList.add(quizActivity.quizList[quizActivity.quizPosition].focusSub.id.toString())

            Log.d("startTime", "quiz Start Time : $timeStamp")


        } else {
            // Outside quiz mode the clip is the activity's own youtubeVideoId, shown over the same
            // startTime to endTime window.
            youTubePlayer.loadVideo(quizActivity.youtubeVideoId, quizActivity.startTime.toFloat())
        }
        // Stored so the other callbacks and the activity can control playback; those callbacks
        // check it for null before use.
        quizActivity.player = youTubePlayer


        //during Init Player Palying video then waiting
        if (quizActivity.player != null) {
            // The clip is held paused right after loading, so nothing plays until the flag check
            // below chooses the dialog or playback.
            quizActivity.player!!.pause()
        }


        //Dialog Control
        val quizPref: SharedPreferences = quizActivity.activity.getSharedPreferences("quizFlag", 0)
        // The flag defaults to true, so the first dialog appears until something else writes false
        // under "quizFlag"; this listener only reads it.
        val quizFlag: Boolean = quizPref.getBoolean("quizFlag", true)

        //Start Dialog OR Playing Video
        if (quizFlag) {
            // The player stays paused here; playback is left to whatever the dialog does.
            quizActivity.showFirstDialog()
        } else {
            if (quizActivity.player != null) {
                quizActivity.player!!.play()
            }
            // isPlaying is set as soon as play is requested, before the player reports PLAYING.
            quizActivity.isPlaying = true
        }
    }

    /**
     * Loops the clip window. For example, with startTime 12 and endTime 18, a tick at 18.2 pauses,
     * clears isPlaying and seeks back to 12, so the clip waits at its start instead of playing on.
     */
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        super.onCurrentSecond(youTubePlayer, second)
        Log.d("onCurrentSecond", "current second : $second")
        if (second >= quizActivity.endTime) {
            if (quizActivity.player != null) {
                quizActivity.player!!.pause()
                quizActivity.isPlaying = false
                quizActivity.player!!.seekTo(quizActivity.startTime.toFloat())
            }
        }
    }

    /**
     * Only PAUSED and PLAYING are handled. Other states, such as buffering or ended, change
     * nothing.
     */
    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        super.onStateChange(youTubePlayer, state)
        //일시정지
        if (state === PlayerConstants.PlayerState.PAUSED) {

            // Any pause clears isPlaying, including the pause that onCurrentSecond makes at
            // endTime.
            quizActivity.isPlaying = false

            // A pause after a correct answer moves the flow on. Any other pause just brings back
            // the play button.
            if (quizActivity.isCorrectAnswer) {
                // An empty videoUrl means there is no next clip: outside quiz mode the clip is
                // rated, which closes every learning activity; in quiz mode nothing happens here.
                if (quizActivity.nextVideoObject.videoUrl == "") {
                    if (!quizActivity.isQuiz) {
                        quizActivity.showRatingDialog()
                    } else {
                        if (quizActivity.isQuiz) {
                            if (quizActivity.quizPosition == quizActivity.quizList.size - 1) {
                            }
                        }
                    }
                } else {
                    // A new dialog replaces the activity's nextVideoDialog on every pause that
                    // reaches this point.
                    quizActivity.nextVideoDialog = NextVideoDialog(
                        quizActivity.context
                    )
                    if (quizActivity.nextVideoDialog != null) {
                        // The first lambda opens the next clip. The second shows the rating dialog
                        // outside quiz mode. The thumbnail and Korean subtitle shown come from
                        // nextVideoObject, even in quiz mode.
                        quizActivity.nextVideoDialog!!.setNextVideoDialog(quizActivity.context, { view ->
                            var nextVideoObject: ObjectVideo = quizActivity.nextVideoObject
                            if (quizActivity.isQuiz) {
                                // In quiz mode the next clip comes from quizList, not from
                                // nextVideoObject, so quizList must hold an entry at quizPosition
                                // + 1.
                                quizActivity.quizPosition = quizActivity.quizPosition + 1
                                nextVideoObject =
                                    quizActivity.quizList[quizActivity.quizPosition]
                            }
                            // The intent carries the next clip's id, subtitle, time window and
                            // stage, together with the quiz list, the new position and
                            // firstQuizStartDate. The new QuizActivity then continues the same
                            // sequence.
                            val intent: Intent = QuizActivity_.intent(quizActivity.context)
                                .isQuiz(quizActivity.isQuiz)
                                .youtubeVideoId(nextVideoObject.videoUrl).videoId(nextVideoObject.videoId)
                                .focusKoreanSub(nextVideoObject.focusSub.koreanSub).focusVB(nextVideoObject.focusSub.koreanVB)
                                .startTime(nextVideoObject.focusSub.vpos).endTime(nextVideoObject.focusSub.vend)
                                .stageLevel(nextVideoObject.stage)
                                .quizList(quizActivity.quizList)
                                .quizPosition(quizActivity.quizPosition)
                                .firstQuizStartDate(quizActivity.firstQuizStartDate)
                                .get()
                            quizActivity.startActivity(intent)
                            // The current screen is finished after the next one starts, so only
                            // one quiz screen stays in the back stack. The fade transition is set
                            // after both calls.
                            quizActivity.finish()
                            quizActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        },
                            { view -> if (!quizActivity.isQuiz) {
                                quizActivity.showRatingDialog()
                            } else {
                                if (quizActivity.isQuiz) {
                                    if (quizActivity.quizPosition == quizActivity.quizList.size - 1) {
                                    }
                                }
                            } },
                            quizActivity.nextVideoObject.videoThumbUrl,
                            quizActivity.nextVideoObject.focusSub.koreanSub,
                        )
                    }
                    if (quizActivity.nextVideoDialog != null) {
                        // The dialog can't be dismissed with back or an outside tap, so the user
                        // must pick one of its two actions.
                        quizActivity.nextVideoDialog!!.setCancelable(false)
                    }
                    if (quizActivity.nextVideoDialog != null) {
                        quizActivity.nextVideoDialog!!.show()
                    }

                    //Next Video Flag Control
                    val nextVideoPref = quizActivity.getSharedPreferences("video_count", 0)
                    // A stored counter that persists across activities and goes up once per
                    // next-video dialog. It starts at 0, so the first dialog makes watchCount 1.
                    val previousWatchCount = nextVideoPref.getInt("video_count", 0)
                    var nextVideoPrefEdit: SharedPreferences.Editor? = null
                    if (nextVideoPref != null) {
                        nextVideoPrefEdit = nextVideoPref.edit()
                    }
                    val watchCount = previousWatchCount + 1

                    if (nextVideoPrefEdit != null) {
                        nextVideoPrefEdit.putInt("video_count", watchCount)
                    }
                    if (nextVideoPrefEdit != null) {
                        // apply writes in the background; the checks below use the in-memory
                        // watchCount, not a fresh read.
                        nextVideoPrefEdit.apply()
                    }
                    Log.d("watchCount", "video Watch count : $watchCount")



                    // "next_flag" records whether the share or review prompt was accepted, and at
                    // which watch count.
                    val nextFlagPref: SharedPreferences = quizActivity.getSharedPreferences("next_flag", 0)
                    val nextShareFlag: Boolean = nextFlagPref.getBoolean("next_share_flag", false)
                    val nextReviewFlag: Boolean = nextFlagPref.getBoolean("next_review_flag", false)
                    var shareCount = 0
                    var reviewCount = 0

                    // An empty remote value leaves the trigger at 0. watchCount is at least 1, so
                    // that prompt never matches and is in effect switched off.
                    if (remoteConfig.getString("share_count") != "") {
                        shareCount = remoteConfig.getString("share_count").toInt()
                    }
                    if (remoteConfig.getString("review_count") != "") {
                        reviewCount =
                            remoteConfig.getString("review_count").toInt()
                    }
                    // At most one prompt shows per pause, and share wins a tie. With share_count
                    // "5" and review_count "10", the share prompt appears at the 5th dialog and
                    // the review prompt at the 10th, unless its flag is already set.
                    if (!nextShareFlag && watchCount == shareCount) {

                        // Only the second listener acts. It records acceptance and opens
                        // ShareReportActivity; the other two buttons just close the dialog.
                        SDAlertDialog.getReviewDialog(
                            quizActivity.context,
                            R.string.app_name,
                            R.string.go_to_share_text, R.string.common_share_text,
                            DialogInterface.OnClickListener { _, _ ->
                            },
                            DialogInterface.OnClickListener { dialog, which ->
                                /* share 공개 로직 이곳에 */
                                // Accepting records the flag and the count it happened at, so the
                                // else branch below can show the same prompt again only at that
                                // count.
                                val sharedPref: SharedPreferences =
                                    quizActivity.getSharedPreferences("next_flag", Context.MODE_PRIVATE)
                                val sharedPrefEdit: SharedPreferences.Editor = sharedPref.edit()
                                sharedPrefEdit.putBoolean("next_share_flag", true)
                                sharedPrefEdit.putInt(
                                    "next_share_count", watchCount
                                )
                                sharedPrefEdit.apply()
                                // ShareReportActivity receives the watch count at which the prompt
                                // was accepted.
                                val shareIntent: Intent = ShareReportActivity.newInstance(quizActivity.context, watchCount)
                                quizActivity.startActivity(shareIntent)
                            },
                            DialogInterface.OnClickListener { _, _ ->
                                /* 닫기 로직 이곳에 */
                            }).setCancelable(false).show()

                        // The event is logged when the prompt is shown, not when it is accepted;
                        // firebaseAnalytics must be set, or the !! throws.
                        val bundle = Bundle()
                        bundle.putInt("count", watchCount)
                        quizActivity.firebaseAnalytics!!.logEvent("share_popup", bundle)
                        // 공유 팝업
                    } else if (!nextReviewFlag && watchCount == reviewCount) {
                        // Reached only when the share trigger did not fire for this count.
                        SDAlertDialog.getReviewDialog(
                            quizActivity.context,
                            R.string.app_name,
                            R.string.go_to_review_text, R.string.common_review_text,
                            DialogInterface.OnClickListener { _, _ ->
                            },
                            DialogInterface.OnClickListener { dialog, which -> /* review 공개 로직 이곳에 */

                                //Review Flag Console
                                val sharedPref: SharedPreferences =
                                    quizActivity.getSharedPreferences("next_flag", Context.MODE_PRIVATE)
                                val sharedPrefEdit: SharedPreferences.Editor = sharedPref.edit()
                                // Mirrors the share case: it records the acceptance and its count,
                                // so the repeat branch below can show the review prompt again.
                                sharedPrefEdit.putBoolean("next_review_flag", true)
                                sharedPrefEdit.putInt(
                                    "next_review_count",
                                    watchCount
                                )
                                sharedPrefEdit.apply()
                                // The cast requires pop_up_animation to have a set as its root
                                // element; any other root throws ClassCastException.
                                val animation: AnimationSet =
                                    AnimationUtils.loadAnimation(
                                        quizActivity.context,
                                        R.anim.pop_up_animation
                                    ) as AnimationSet
                                // Accepting reveals reviewImage and plays the pop-up animation on
                                // it; if the view is null, the flag is still saved.
                                if (quizActivity.reviewImage != null) {
                                    quizActivity.reviewImage!!.visibility = View.VISIBLE
                                    quizActivity.reviewImage!!.startAnimation(animation)
                                }
                            },
                            DialogInterface.OnClickListener { _, _ -> /* exit 로직 이곳에 */
                                /* 닫기 로직 이곳에 */
                            }).setCancelable(false).show()

                        // 리뷰창 공개 알고리즘
                        val bundle = Bundle()
                        bundle.putInt("count", watchCount)
                        quizActivity.firebaseAnalytics!!.logEvent("review_popup", bundle)
                    } else {
                        // Repeats a prompt that was already accepted, when watchCount equals the
                        // count stored at acceptance. Share is checked before review. This branch
                        // writes no preferences and logs no analytics event.
                        val nextShareCount = nextFlagPref.getInt("next_share_count", 0)
                        val nextReviewCount = nextFlagPref.getInt("next_review_count", 0)
                        if (watchCount == nextShareCount && nextShareFlag) {
                            SDAlertDialog.getReviewDialog(
                                quizActivity.context,
                                R.string.app_name,
                                R.string.go_to_share_text, R.string.common_share_text,
                                DialogInterface.OnClickListener { _, _ ->
                                },
                                DialogInterface.OnClickListener { dialog, which ->
                                    /* share 공개 로직 이곳에 */
                                    val shareIntent: Intent =
                                        ShareReportActivity.newInstance(quizActivity.context, watchCount)
                                    quizActivity.startActivity(shareIntent)
                                },
                                DialogInterface.OnClickListener { _, _ ->
                                    /* 닫기 로직 이곳에 */
                                }).setCancelable(false).show()
                        } else if (watchCount == nextReviewCount && nextReviewFlag) {
                            SDAlertDialog.getReviewDialog(
                                quizActivity.context,
                                R.string.app_name,
                                R.string.go_to_review_text, R.string.common_review_text,
                                DialogInterface.OnClickListener { _, _ ->
                                },
                                DialogInterface.OnClickListener { dialog, which -> /* review 공개 로직 이곳에 */
                                    val animation: AnimationSet =
                                        AnimationUtils.loadAnimation(
                                            quizActivity.context,
                                            R.anim.pop_up_animation
                                        ) as AnimationSet
                                    if (quizActivity.reviewImage != null) {
                                        quizActivity.reviewImage!!.visibility = View.VISIBLE
                                        quizActivity.reviewImage!!.startAnimation(animation)
                                    }
                                },
                                DialogInterface.OnClickListener { _, _ -> /* exit 로직 이곳에 */
                                    /* 닫기 로직 이곳에 */
                                }).setCancelable(false).show()
                        }
                    }
                }
                // Runs after every correct-answer pause, whichever dialog was shown, including the
                // case with an empty videoUrl.
                if (quizActivity.player != null) {
                    quizActivity.player!!.pause()
                }
            } else {
                // When the pause was not after a correct answer, the play overlay colour and icon
                // come back so the user can resume. Both views must be set, or the !! throws.
                quizActivity.playPauseButtonLayout!!
                    .setBackgroundColor(quizActivity.resources.getColor(R.color.youtube_player_play_button_layout))
                quizActivity.playPauseButton!!
                    .setImageDrawable(quizActivity.getDrawable(R.drawable.icon_play_242x242))
            }
        } else if (state === PlayerConstants.PlayerState.PLAYING) {
            // On playback the overlay is hidden and the play icon is cleared, undoing what the
            // pause branch set.
            quizActivity.isPlaying = true
            quizActivity.overlayView!!.visibility = View.GONE
            Log.d("playerState", "state Playing : $state")
            quizActivity.playPauseButtonLayout!!
                .setBackgroundColor(quizActivity.resources.getColor(android.R.color.transparent))
            quizActivity.playPauseButton!!
                .setImageDrawable(null)
        }
    }
}
