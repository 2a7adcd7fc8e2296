package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Handles the Facebook login result for MainContentFragment. It stores the user key and picture
 * URL, shows the spinner and passes the token to facebookGraphInit.
 */
class MainContentFacebookLoginCallback(private val fragment : MainContentFragment) : FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {

        //get user data
        val accessToken = loginResult.accessToken
        // The Facebook user id of the token becomes snsUserKey.
        val id = accessToken.userId


        fragment.snsUserKey = id
        // Public Graph API picture URL built from the logged-in user id.
        fragment.snsUserImagePath = "https://graph.facebook.com/" + id + "/picture?type=large"
        fragment.showLoadingDialog()
        fragment.facebookGraphInit(accessToken)


        // The inner callback handles the later logins, each with its own result.
        LoginManager.getInstance().registerCallback(fragment.callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                //get user data from this login's result
                val accessToken = result.accessToken
                val id = accessToken.userId
                fragment.snsUserKey = id
                fragment.snsUserImagePath = "https://graph.facebook.com/" + id + "/picture?type=large"
                fragment.showLoadingDialog()
                fragment.facebookGraphInit(accessToken)
            }
            override fun onCancel() {}
            override fun onError(exception: FacebookException?) {}
        })

        // The tracker treats only a change to no token as a sign-out; a first or refreshed token
        // arriving does nothing.
        fragment.accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                if (currentAccessToken == null) {
                    fragment.changeUserState(false)
                }
            }
        }
        // The token is read after the tracker is set up, so the fragment holds the token current
        // at this login.
        fragment.accessToken = AccessToken.getCurrentAccessToken()
    }


    override fun onCancel() {
    }

    override fun onError(error: FacebookException) {
        error.message
    }
}
