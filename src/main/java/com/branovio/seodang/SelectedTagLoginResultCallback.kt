package com.branovio.seodang

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

class SelectedTagLoginResultCallback(private val callback: SelectedTagFacebookLoginCallback, private val loginResult: LoginResult) : FacebookCallback<LoginResult> {
    /**
     * The incoming result is ignored in favour of the stored one.
     */
    override fun onSuccess(result: LoginResult) {
        // The token is taken from the login result this callback was created with
        val token = loginResult.accessToken
        val imagePath = token.userId

        callback.activity.snsUserKey = imagePath
        callback.activity.snsUserImagePath ="https://graph.facebook.com/$imagePath/picture?type=large"

        callback.activity.showLoadingDialog()
        callback.activity.facebookGraphInit(token)
    }

    override fun onError(error: FacebookException?) {
    }

    override fun onCancel() {
    }
}
