/*
 * Each broadcast replaces the fragment's sign-in dialog with a new one that has Google login,
 * Facebook login and logout buttons. Three fragment flags are reset to false whenever a dialog is
 * built, and each button then acts only while its flag is still false. The dialog cannot be
 * cancelled. Opening it and pressing either login button are logged to Firebase Analytics.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.facebook.AccessToken
import com.branovio.seodang.Dialog.SignInDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SignInRequestReceiver(private val fragment: MainContentFragment) : BroadcastReceiver(){
    override fun onReceive(rcvContext: Context, intent: Intent) {

        // The previous dialog is dismissed only while the activity is not finishing.
        if( fragment.signInDialog != null && !fragment.activity!!.isFinishing){
            fragment.signInDialog!!.dismiss()
        }

        // Resetting these flags lets each button of the new dialog act once.
        fragment.isPerformClickGoogle = false
        fragment.isPerformClickFacebook = false
        fragment.isPerformClickFLogout = false

        fragment.signInDialog =
            SignInDialog(fragment.context)
        if( fragment.signInDialog != null ) {
            fragment.signInDialog!!.setSigninDialog(fragment.context,
                View.OnClickListener //google login
                {
                    //prevent multi request on signin
                    if(!fragment.isPerformClickGoogle) {
                        fragment.isPerformClickGoogle = true
                        Log.d("TAG_SNS", "Signin Google")

                        // The options request an ID token for the server client id string and the
                        // email address. The client built from them is kept on the fragment, so
                        // the logout button can sign out with it.
                        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(fragment.getString(R.string.server_client_id))
                            .requestEmail().build()

                        fragment.mGoogleSignInClient = GoogleSignIn.getClient(fragment.context!!, gso)

                        val bundle = Bundle()
                        bundle.putString("type", "Google")
                        fragment.firebaseAnalytics.logEvent("login_button", bundle)

                        fragment.googleLogin()
                    }
                },
                View.OnClickListener //facebook login
                {
                    //prevent multi request on signin
                    if(!fragment.isPerformClickFacebook) {
                        Log.d("TAG_SNS", "Signin FaceBook")
                        fragment.isPerformClickFacebook = true

                        // A token counts as logged in only when it is present and not expired. In
                        // that case only a toast is shown, and no login starts.
                        val accessToken = AccessToken.getCurrentAccessToken()
                        val isFacebookLoggedIn = accessToken != null && !accessToken.isExpired
                        val bundle = Bundle()
                        bundle.putString("type", "Facebook")
                        fragment.firebaseAnalytics.logEvent("login_button", bundle)
                        if (isFacebookLoggedIn) {
                            Toast.makeText(fragment.context, "Already LoggedIn", Toast.LENGTH_LONG).show()
                        } else {
                            try {
                                // Starts login through the fragment's Facebook button, if one is
                                // set. A StackOverflowError from the click is printed and
                                // swallowed.
                                fragment.facebookLoginButton?.performClick()      // call facebook
                            }catch (e: StackOverflowError){
                                e.printStackTrace()
                            }
                        }
                    }
                },
                View.OnClickListener //LogOut
                {
                    //SignOut
                    Log.d("TAG_SNS", "LogOut")

                    //prevent multi request on signin
                    if(!fragment.isPerformClickFLogout) {
                        fragment.isPerformClickFLogout = true

                        // The task is null when the fragment holds no Google client. In that case
                        // changeUserState(false) is never called from this button.
                        val task = fragment.mGoogleSignInClient?.signOut()
                        if (task != null) {
                            task.addOnCompleteListener(fragment.activity as Activity, object : OnCompleteListener<Void?> {
                                override fun onComplete(completedTask: Task<Void?>) {
                                    // The user state is switched off only after the Google
                                    // sign-out finishes, not when the button is pressed.
                                    fragment.changeUserState(false)
                                }
                            })
                        }

                        val accessToken = AccessToken.getCurrentAccessToken()
                        val isFacebookLoggedIn = accessToken != null && !accessToken.isExpired

                        //logout in facebook
                        if (isFacebookLoggedIn) {
                            try {
                                // The Facebook button is clicked here only when a valid token
                                // exists, the reverse of the login branch.
                                fragment.facebookLoginButton?.performClick()
                            }catch (e: StackOverflowError){
                                e.printStackTrace()
                            }

                        }
                    }
                }
            )

            // Because the dialog is not cancellable, back presses and outside touches do not close
            // it. It is dismissed in code, for example by the next broadcast.
            fragment.signInDialog!!.setCancelable(false)
            fragment.signInDialog!!.show()

            fragment.firebaseAnalytics.logEvent("login_popup", null)
        }
    }
}
