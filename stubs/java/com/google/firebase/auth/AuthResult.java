/*
 * Stand-in for Firebase Authentication's AuthResult (not served): what a sign-in task completes
 * with. The app reads none of its members; the signed-in user is FirebaseAuth's current user.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
