/*
 * Stand-in for Firebase Authentication's GoogleAuthProvider (not served): a credential from the id
 * token that Google Sign-In returns, a JWT whose payload names the Google account (sub, name,
 * email). The signature is not checked. Only the members the app calls.
 */
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.Charset;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(final String idToken, String accessToken) {
        return new AuthCredential() {
            @Override
            FirebaseUser user() throws Exception {
                // accessToken is ignored here; Firebase can sign in with it alone.
                String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
                if (parts.length != 3) {
                    throw new IllegalArgumentException("The Google id token is malformed");
                }
                JSONObject claims = new JSONObject(new String(
                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP), Charset.forName("UTF-8")));
                return new FirebaseUser("google.com", claims.getString("sub"),
                        claims.optString("name", null), claims.optString("email", null));
            }
        };
    }
}
