package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

class SearchedTagAccessTokenTracker(private val callback: SearchedTagFacebookLoginCallback) : AccessTokenTracker() {
    override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
        // The user is treated as signed out once no current token is left; a refreshed or new
        // token keeps the session.
        if (currentAccessToken == null){
            callback.activity.changeUserState(false)
        }
    }
}
