package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

class SelectedTagAccessTokenTracker(private val callback: SelectedTagFacebookLoginCallback) : AccessTokenTracker() {
    override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
        // A non-null previous token means the session changed or ended, so user state is reset.
        if (oldAccessToken != null){
            callback.activity.changeUserState(false)
        }
    }
}
