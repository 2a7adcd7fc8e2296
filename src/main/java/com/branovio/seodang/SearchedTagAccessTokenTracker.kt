package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

class SearchedTagAccessTokenTracker(private val callback: SearchedTagFacebookLoginCallback) : AccessTokenTracker() {
    override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
        // A previous token being present means a session ended or changed, so the user is treated
        // as signed out.
        if (oldAccessToken != null){
            callback.activity.changeUserState(false)
        }
    }
}
