package com.branovio.seodang

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

/**
 * Second-stage login handler; it uses the stored login result, not the result passed in.
 */
class FacebookLoginResultCallback(val listener: FacebookLoginCallback, val loginResult: LoginResult) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult?) {
        // Always the original login's token, so a later login repeats the earlier user.
        val accessToken = loginResult.accessToken

        val userId = accessToken.userId
        listener.fragment.snsUserKey = userId
        listener.fragment.snsUserImagePath = "https://graph.facebook.com/${userId}/picture?type=large"
        listener.fragment.showLoadingDialog()
        listener.fragment.facebookGraphInit(accessToken)
    }

    override fun onCancel() {

    }

    override fun onError(error: FacebookException?) {

    }
}
