/*
 * Stand-in for Firebase Authentication's AuthCredential (not served): a provider's proof of who
 * the user is, made by GoogleAuthProvider or FacebookAuthProvider and handed to FirebaseAuth.
 */
package com.google.firebase.auth;

public abstract class AuthCredential {
    /** The user this credential names; throws when it names none. */
    abstract FirebaseUser user() throws Exception;
}
