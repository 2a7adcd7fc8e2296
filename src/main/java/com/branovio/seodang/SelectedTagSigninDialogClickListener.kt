/*
 * Click handler that signs the user out. Google sign-out runs asynchronously and resets user state
 * when done, and a live Facebook token leads to a programmatic click on the Facebook login button.
 * A null Google client skips the Google step.
 */
package com.branovio.seodang

import android.view.View

import com.facebook.AccessToken

class SelectedTagSigninDialogClickListener(val tagActivity: SelectedTagContentsActivity): View.OnClickListener {
    override fun onClick(v: View) {
        tagActivity.mGoogleSignInClient?.signOut()?.addOnCompleteListener(tagActivity.activity, SelectedTagSignOutListener(this))
        val currentAccessToken = AccessToken.getCurrentAccessToken()
        if (currentAccessToken != null && !currentAccessToken.isExpired){
            tagActivity.facebookLoginButton?.performClick()
        }
    }
}
