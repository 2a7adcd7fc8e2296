package com.branovio.seodang

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

/**
 * Logs the user out whenever a previous token is replaced or cleared.
 */
class FacebookAccessTokenTracker(val listener: FacebookLoginCallback) : AccessTokenTracker() {
    override fun onCurrentAccessTokenChanged(
        oldAccessToken: AccessToken?,
        currentAccessToken: AccessToken?
    ) {
        // A null old token means a first login, which is not treated as a logout.
        if(oldAccessToken != null)
            listener.fragment.changeUserState(false)
    }
}
