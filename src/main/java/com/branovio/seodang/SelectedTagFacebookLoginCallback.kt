/*
 * Facebook login handler for SelectedTagContentsActivity. A successful login saves the user id and
 * its Graph picture link on the activity, shows the loading dialog and passes the token to
 * facebookGraphInit. It then registers SelectedTagLoginResultCallback with the activity's callback
 * manager for later logins, and stores a new access token tracker and the current token on the
 * activity. A cancel does nothing; an error is logged.
 */
package com.branovio.seodang

import android.util.Log

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class SelectedTagFacebookLoginCallback(val activity: SelectedTagContentsActivity): FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        val token = loginResult.accessToken
        val facebookUserId = token.userId

        activity.snsUserKey = facebookUserId
        activity.snsUserImagePath ="https://graph.facebook.com/$facebookUserId/picture?type=large"
        Log.d("snsLogin2", "snsUserKey" + activity.snsUserKey + " imagePath" + activity.snsUserImagePath)

        activity.showLoadingDialog()
        activity.facebookGraphInit(token)
        LoginManager.getInstance().registerCallback(activity.callbackManager, SelectedTagLoginResultCallback(this, loginResult))
        activity.accessTokenTracker = SelectedTagAccessTokenTracker(this)
        activity.accessToken = AccessToken.getCurrentAccessToken()
    }

    override fun onCancel() {
    }

    override fun onError(e: FacebookException) {
        Log.d("snsLogin4", "loginError" + e.toString())

    }
}
