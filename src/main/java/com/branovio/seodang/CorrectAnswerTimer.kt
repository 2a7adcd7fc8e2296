/*
 * A countdown timer that does nothing on each tick and only cancels itself when it finishes.
 */
package com.branovio.seodang

import android.os.CountDownTimer

class CorrectAnswerTimer(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        this.cancel()
    }

}
