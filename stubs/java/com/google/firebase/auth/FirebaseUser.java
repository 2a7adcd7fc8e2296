/*
 * Stand-in for Firebase Authentication's FirebaseUser (not served): a signed-in user. The uid is
 * the same every time the same provider account signs in. Only the members the app calls.
 */
package com.google.firebase.auth;

import java.nio.charset.Charset;
import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String provider, String providerUserId, String displayName, String email) {
        // Firebase assigns its own uid; this one is hashed from provider and account id.
        this.uid = UUID.nameUUIDFromBytes((provider + ":" + providerUserId).getBytes(Charset.forName("UTF-8")))
                .toString().replace("-", "");
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
