/*
 * When Google sign-out completes, successful or not, the searched-tag activity is switched to
 * signed-out state.
 */
package com.branovio.seodang

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SearchedTagSignOutListener(private val clickListener: SearchedTagSigninDialogClickListener) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        clickListener.tagActivity.changeUserState(false)
    }
}
