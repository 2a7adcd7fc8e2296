/*
 * Callback registered after the first successful login. On each later success it stores that
 * result's user id and picture link on the activity, shows the loading dialog and calls
 * facebookGraphInit. Errors and cancels do nothing.
 */
package com.branovio.seodang

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

class SearchedTagLoginResultCallback(private val callback: SearchedTagFacebookLoginCallback, private val loginResult: LoginResult) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        // The token is taken from this login's result, so a later login uses its own account
        val token = result.accessToken
        val facebookUserId = token.userId

        callback.activity.snsUserKey = facebookUserId
        callback.activity.snsUserImagePath ="https://graph.facebook.com/$facebookUserId/picture?type=large"

        callback.activity.showLoadingDialog()
        callback.activity.facebookGraphInit(token)
    }

    override fun onError(error: FacebookException?) {
    }

    override fun onCancel() {
    }
}
