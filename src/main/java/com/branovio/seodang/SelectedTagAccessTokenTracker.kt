package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

class SelectedTagAccessTokenTracker(private val callback: SelectedTagFacebookLoginCallback) : AccessTokenTracker() {
    override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
        // No current token left means the session ended, so user state is reset; a refreshed or
        // new token keeps it.
        if (currentAccessToken == null){
            callback.activity.changeUserState(false)
        }
    }
}
