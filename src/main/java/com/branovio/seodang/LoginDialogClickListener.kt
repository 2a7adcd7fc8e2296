/*
 * Dialog button handler that signs the user out of both providers. It rebuilds the fragment's
 * Google client and signs it out, and LoginDialogSignOutListener marks the user logged out when
 * that finishes. If an unexpired Facebook token exists, it also logs out through LoginManager.
 */
package com.branovio.seodang

import android.content.DialogInterface
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class LoginDialogClickListener(val fragment: MainSetupFragment) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(fragment.getString(R.string.server_client_id))
            .requestEmail()
            .build()

        // context!! throws when the fragment has no context.
        fragment.mGoogleSignInClient = GoogleSignIn.getClient(fragment.context!!, gso)
        fragment.mGoogleSignInClient?.signOut()?.addOnCompleteListener(fragment.activity,
            LoginDialogSignOutListener(this)
        )

        val accessToken = AccessToken.getCurrentAccessToken()

        // A missing or expired token skips the Facebook logout call, while the Google sign-out
        // above always runs.
        if(accessToken != null && !accessToken.isExpired)
            LoginManager.getInstance().logOut()
    }

}
