/*
 * Runs when LoginButtonClickListener's Google sign-out task completes. It marks the user logged
 * out without checking whether the sign-out succeeded.
 */
package com.branovio.seodang

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LoginButtonSignOutListener(val listener : LoginButtonClickListener) : OnCompleteListener<Void>{
    override fun onComplete(task: Task<Void>) {
        listener.fragment.changeUserState(false)
    }
}
