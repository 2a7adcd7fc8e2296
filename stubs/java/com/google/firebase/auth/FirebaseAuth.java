/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, not
 * served): the sign-in service. It signs in the user that a credential names and keeps that user,
 * for the life of the process, until signOut. Its answers are real play-services Tasks, already
 * complete. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Fails, keeping the user signed in before, when the credential names no user. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            currentUser = credential.user();
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new AuthResult() {});
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
