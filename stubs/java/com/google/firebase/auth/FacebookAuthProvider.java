/*
 * Stand-in for Firebase Authentication's FacebookAuthProvider (not served): a credential from a
 * Facebook access token. Firebase asks Facebook whose token it is; here the Facebook SDK answers:
 * the token must be its current, unexpired one, whose user (and profile name) it names. Only the
 * members the app calls.
 */
package com.google.firebase.auth;

import com.facebook.AccessToken;
import com.facebook.Profile;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(final String accessToken) {
        return new AuthCredential() {
            @Override
            FirebaseUser user() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current == null || current.isExpired() || !current.getToken().equals(accessToken)) {
                    throw new IllegalArgumentException("The Facebook access token is not valid");
                }
                Profile profile = Profile.getCurrentProfile();
                String name = profile != null && current.getUserId().equals(profile.getId()) ? profile.getName() : null;
                return new FirebaseUser("facebook.com", current.getUserId(), name, null);
            }
        };
    }
}
