/*
 * A one-shot countdown started by IncorrectAnswerListener. When it finishes, it slides the
 * activity's correctLayout over one second and holds the end position, keeping nowInAnimation true
 * until the slide ends. The activity is reached through listener.
 */
package com.branovio.seodang

import android.os.CountDownTimer
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

class IncorrectAnswerTimer(
    listener: IncorrectAnswerListener,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        this.cancel()
        // Set before the animation and cleared in onAnimationEnd, so nowInAnimation covers the
        // whole slide.
        listener.quizActivity.nowInAnimation = true
        // TranslateAnimation deltas are relative to the view's own position, so a toY equal to
        // correctLayout.y moves the view down by its current top offset. For example, y 400 ends
        // the slide 400 px lower.
        val translateAnimation = TranslateAnimation(
            0f, 0f, 0f,
            listener.quizActivity.correctLayout!!.y
        )
        translateAnimation.duration = 1000
        translateAnimation.fillAfter = true
        if (listener.quizActivity.correctLayout != null) {
            listener.quizActivity.correctLayout!!.startAnimation(translateAnimation)
        }
        // The listener is attached after startAnimation. The animation only begins on the view's
        // next draw, so this listener still receives its end.
        translateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                listener.quizActivity.nowInAnimation = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    var listener: IncorrectAnswerListener = listener
}
