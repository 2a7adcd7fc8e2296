/*
 * On click, starts Google sign-out, whose listener resets user state when it completes. If a
 * current, unexpired Facebook token exists, the Facebook login button is clicked too; a null
 * Google client skips the sign-out.
 */
package com.branovio.seodang

import android.view.View

import com.facebook.AccessToken

class SearchedTagSigninDialogClickListener(val tagActivity: SearchedTagActivity): View.OnClickListener {
    override fun onClick(v: View) {
        tagActivity.mGoogleSignInClient?.signOut()?.addOnCompleteListener(tagActivity.activity, SearchedTagSignOutListener(this))
        val currentAccessToken = AccessToken.getCurrentAccessToken()
        if (currentAccessToken != null && !currentAccessToken.isExpired){
            tagActivity.facebookLoginButton?.performClick()
        }
    }
}
