/*
 * Resets the selected-tag activity to signed out once Google sign-out finishes, whether or not it
 * succeeded.
 */
package com.branovio.seodang

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SelectedTagSignOutListener(private val clickListener: SelectedTagSigninDialogClickListener) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        clickListener.tagActivity.changeUserState(false)
    }
}
