/*
 * On a tap, replaces the fragment's Google sign-in client with a new one that asks for an ID token
 * for server_client_id and for the email. It then signs that client out, and
 * LoginButtonSignOutListener marks the user logged out when sign-out completes. Separately, an
 * unexpired Facebook token causes the fragment's Facebook login button to be clicked.
 */
package com.branovio.seodang

import android.view.View
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class LoginButtonClickListener(val fragment: MainSetupFragment) : View.OnClickListener{
    override fun onClick(v: View) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(fragment.getString(R.string.server_client_id))
            .requestEmail()
            .build()

        // context!! throws when the fragment has no context, for example before it is attached.
        fragment.mGoogleSignInClient = GoogleSignIn.getClient(fragment.context!!, gso)
        fragment.mGoogleSignInClient?.signOut()?.addOnCompleteListener(fragment.activity,
            LoginButtonSignOutListener(this)
        )

        val accessToken = AccessToken.getCurrentAccessToken()
        // An expired token counts as not logged in, so the Facebook button is not clicked.
        val isLoggedIn = accessToken != null && !accessToken.isExpired

        // A Facebook session is still active, so let the Facebook button handle it
        if(isLoggedIn) {
            fragment.facebookLoginButton?.performClick()
        }
    }
}
