/*
 * When the animation it listens to ends, it restarts the clip from startTime if a player exists.
 * It then starts a one-second IncorrectAnswerTimer, which later slides the correct layout.
 */
package com.branovio.seodang

import android.view.animation.Animation

class IncorrectAnswerListener( var quizActivity: QuizActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        if (quizActivity.player != null) {
            quizActivity.player!!.seekTo(quizActivity.startTime.toFloat())
            quizActivity.player!!.play()
        }
        val incorrectAnswerTimer = IncorrectAnswerTimer(this, 1000, 1000)
        incorrectAnswerTimer.start()
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
