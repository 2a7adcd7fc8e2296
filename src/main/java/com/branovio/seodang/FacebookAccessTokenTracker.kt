package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

/**
 * Logs the user out once no current token is left; a refreshed or new token keeps the session.
 */
class FacebookAccessTokenTracker(val listener: FacebookLoginCallback) : AccessTokenTracker() {
    override fun onCurrentAccessTokenChanged(
        oldAccessToken: AccessToken?,
        currentAccessToken: AccessToken?
    ) {
        // A first login or a refreshed token leaves a current token, which is not a logout.
        if(currentAccessToken == null)
            listener.fragment.changeUserState(false)
    }
}
