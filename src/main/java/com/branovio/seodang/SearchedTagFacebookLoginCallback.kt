/*
 * Handles a Facebook login for SearchedTagActivity. On success it stores the user id and a Graph
 * profile picture link on the activity, shows the loading dialog and starts facebookGraphInit. It
 * then registers SearchedTagLoginResultCallback on the activity's callback manager for later
 * logins, and creates a token tracker that resets user state when the token disappears. Cancel is
 * ignored and errors are only logged.
 */
package com.branovio.seodang

import android.util.Log

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class SearchedTagFacebookLoginCallback(val activity: SearchedTagActivity): FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        val token = loginResult.accessToken
        val facebookUserId = token.userId

        activity.snsUserKey = facebookUserId
        activity.snsUserImagePath ="https://graph.facebook.com/$facebookUserId/picture?type=large"
        Log.d("snsLogin2", "snsUserKey" + activity.snsUserKey + " imagePath" + activity.snsUserImagePath)

        activity.showLoadingDialog()
        activity.facebookGraphInit(token)
        LoginManager.getInstance().registerCallback(activity.callbackManager, SearchedTagLoginResultCallback(this, loginResult))
        activity.accessTokenTracker = SearchedTagAccessTokenTracker(this)
        activity.accessToken = AccessToken.getCurrentAccessToken()
    }

    override fun onCancel() {
    }

    override fun onError(e: FacebookException) {
        Log.d("snsLogin4", "loginError" + e.toString())

    }
}
