/*
 * Takes the Facebook login result. On success it stores the user id and a profile picture address
 * on the setup fragment, shows a loading dialog, starts the graph request, and registers a second
 * result callback and a token tracker. Cancel does nothing, and errors are only logged.
 */
package com.branovio.seodang

import android.util.Log
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLoginCallback(val fragment: MainSetupFragment) : FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {

        val accessToken = loginResult.accessToken

        val userId = accessToken.userId
        fragment.snsUserKey = userId
        // The picture address is built from the user id alone and asks for the large size.
        fragment.snsUserImagePath = "https://graph.facebook.com/${userId}/picture?type=large"
        Log.d("snsLogin2","snsUserKey${fragment.snsUserKey} imagePath${fragment.snsUserImagePath}")
        fragment.showLoadingDialog()

        fragment.facebookGraphInit(accessToken)

        LoginManager.getInstance().registerCallback(fragment.callbackManager,
            FacebookLoginResultCallback(this, loginResult)
        )

        // Starts a tracker that logs the user out once no Facebook token is left.
        fragment.accessTokenTracker = FacebookAccessTokenTracker(this)
        fragment.accessToken = AccessToken.getCurrentAccessToken()
    }

    override fun onCancel() {

    }

    override fun onError(e: FacebookException) {
        Log.d("snsLogin4","loginError${e.toString()}")
    }
}
