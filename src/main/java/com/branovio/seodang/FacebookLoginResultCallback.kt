/*
 * Handles a successful Facebook login. It saves the user id and a large profile-picture address on
 * the fragment, shows the loading dialog, and then passes the access token to facebookGraphInit.
 */
package com.branovio.seodang

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

/**
 * Second-stage login handler for the logins after the first; it uses the result passed in.
 */
class FacebookLoginResultCallback(val listener: FacebookLoginCallback, val loginResult: LoginResult) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        // The token is read from the result passed to onSuccess, not from the loginResult given to
        // the constructor.
        val accessToken = result.accessToken

        val userId = accessToken.userId
        listener.fragment.snsUserKey = userId
        // This address is built from the same id as snsUserKey, so the key and the picture belong
        // to one account.
        listener.fragment.snsUserImagePath = "https://graph.facebook.com/${userId}/picture?type=large"
        listener.fragment.showLoadingDialog()
        listener.fragment.facebookGraphInit(accessToken)
    }

    override fun onCancel() {

    }

    override fun onError(error: FacebookException?) {

    }
}
