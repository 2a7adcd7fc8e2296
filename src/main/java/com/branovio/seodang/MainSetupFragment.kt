/*
 * Signs a user in with Google or Facebook through Firebase Auth, then asks the server for a token
 * by account and login type, and joins the account when the answer cannot be read. The token, paid
 * status, expiry, nickname and id are stored both in SharedPreferences and in UserInfo.
 * changeUserState then broadcasts success_login or success_logout, and on logout it blanks the
 * same values. afterView must run first, because it sets context, activity, auth and analytics,
 * opens the billing connection, hooks the Facebook button to callbackManager and binds the two
 * option switches. The network callbacks run on OkHttp's threads and reach the views only through
 * changeUserState and the loading-dialog methods.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.Tutorial.TutorialActivity
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.SDAlertDialog
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.json.JSONException
import org.json.JSONObject

/**
 * Page 3 of the main screen: the account (sign in, log out, the stored expiry), the subscription
 * through Play Billing, the feed-order and romanization options, deleting the cache and the
 * tutorial.
 */
@EFragment(R.layout.main_setup_fragment)
open class MainSetupFragment : Fragment() {
    /**
     * Filled from the layout before afterView runs. Reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    @ViewById(R.id.setup_nickname_text)
    internal lateinit var nicknameTextView: TextView
    @ViewById(R.id.setup_expire_text)
    internal lateinit var expireTextView: TextView
    @ViewById(R.id.setup_login_button)
    internal lateinit var loginButton: Button
    @ViewById(R.id.setup_item_pay_text)
    internal lateinit var itemPayTextView: TextView
    @ViewById(R.id.setup_reverse_feed_switch)
    internal lateinit var reverseFeedSwitch: Switch
    @ViewById(R.id.setup_romanization_switch)
    internal lateinit var romanizationSwitch: Switch
    @ViewById(R.id.facebook_login)
    internal lateinit var facebookLoginButton: LoginButton

    /**
     * Set in afterView from the host and never cleared, so every method that uses context or
     * activity depends on afterView having run.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var auth: FirebaseAuth
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * onDestroy checks whether this was set, because afterView may never have run.
     */
    lateinit var billingClient: BillingClient
    var monthSubscribePrice: String = ""

    var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Created with the fragment so that afterView can register the Facebook button on it.
     * onActivityResult forwards every result that is not the Google one to it.
     */
    var callbackManager = CallbackManager.Factory.create()
    var accessToken: AccessToken? = null
    var accessTokenTracker: AccessTokenTracker? = null
    var snsUserKey: String? = null
    var snsUserImagePath: String? = null
    var signInDialog: SignInDialog? = null
    var loadingDialog: LoadingActivity? = null
    /**
     * The request code for the Google sign-in intent; onActivityResult uses it to tell that result
     * apart from Facebook's.
     */
    val RC_SIGN_IN = 999
    /**
     * Sent to the server as the login type and stored as the user's type.
     */
    private val SNS_MODE_FACEBOOK = "Facebook"
    private val SNS_MODE_GOOGLE = "Google"

    @AfterViews
    fun afterView() {
        context = getContext()!!
        activity = getActivity()!!
        auth = FirebaseAuth.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        // Purchase results go to the host, KornMain, which is the app's PurchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(context).setListener(activity as PurchasesUpdatedListener)
            .enablePendingPurchases().build()
        // This connection opens as soon as the views exist. clickPurchaseButton later opens
        // another one with its own listener.
        billingClient.startConnection(BillingClientInitListener(this))

        // setFragment brings the Facebook login result back to this fragment's onActivityResult.
        facebookLoginButton.setReadPermissions(Arrays.asList("email", "public_profile"))
        facebookLoginButton.setFragment(this)
        // A login started by the button, or by the sign-in dialog's Facebook option, reports to
        // FacebookLoginCallback with this fragment.
        facebookLoginButton.registerCallback(callbackManager, FacebookLoginCallback(this))

        // Each switch uses a preferences file named like its key. MODE_PRIVATE is the constant 0,
        // so both files open the same way.
        bindSwitch(reverseFeedSwitch, context.getSharedPreferences("reverseFeed", Context.MODE_PRIVATE), "reverseFeed")
        bindSwitch(romanizationSwitch, context.getSharedPreferences("turnOffRomanization", 0), "turnOffRomanization")
        updateUserView()
    }

    /** Shows a boolean preference that other screens read, and stores each change. */
    fun bindSwitch(switch: Switch, prefs: SharedPreferences, key: String) {
        // A value that was never stored reads as false, so both options start off.
        switch.isChecked = prefs.getBoolean(key, false)
        // apply changes the in-memory value at once and writes it to disk later, so another screen
        // that reads the key sees the new value right away.
        switch.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean(key, isChecked).apply() }
    }

    fun isSignedIn(): Boolean =
        context.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "") != ""

    /** The nickname and the stored expiry date for a signed-in user. */
    fun updateUserView() {
        val nickname = context.getSharedPreferences("userNick", Context.MODE_PRIVATE).getString("preferUserNick", "")
        val paidExpire = context.getSharedPreferences("paidExpire", Context.MODE_PRIVATE).getString("preferPaidExpire", "")
        if (isSignedIn()) {
            nicknameTextView.text = nickname
            // An empty or missing expiry shows the unpaid text even for a signed-in user.
            // Otherwise the stored date, already formatted by checkTokenWithUserId, fills
            // setup_expire_text.
            expireTextView.text = if (paidExpire.isNullOrEmpty()) getString(R.string.setup_unpaid_text)
                else getString(R.string.setup_expire_text, paidExpire)
            loginButton.setText(R.string.sign_in_logout_text)
        } else {
            nicknameTextView.setText(R.string.setup_signed_out_text)
            expireTextView.setText(R.string.setup_unpaid_text)
            loginButton.setText(R.string.setup_sign_in_text)
        }
    }

    @Click(R.id.setup_purchase_button)
    fun clickPurchaseButton() {
        // Each purchase click opens a new billing connection, and PurchaseBillingClientListener
        // receives its setup result with this fragment.
        billingClient.startConnection(PurchaseBillingClientListener(this))
    }

    @Click(R.id.setup_login_button)
    fun clickLoginButton() {
        // The same button either logs out, after a confirmation, or opens the sign-in choice,
        // depending on the stored token.
        if (isSignedIn()) {
            SDAlertDialog.getconfirmCancelDialog(context, R.string.app_name, R.string.setup_logout_confirm_text,
                LoginDialogClickListener(this), LoginDialogDismissListener).show()
        } else {
            requestSigninDialog()
        }
    }

    @Click(R.id.setup_delete_cache_button)
    fun clickDeleteCacheButton() {
        // Deletes every file and folder under the cache directory. listFiles gives null when the
        // directory cannot be read, and then nothing is deleted, though the dialog still reports
        // that the cache was deleted.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        SDAlertDialog.getOneButtonDialog(context, R.string.app_name, R.string.setup_cache_deleted_text,
            R.string.common_confirm_text, DeleteCacheClickListener).show()
    }

    @Click(R.id.setup_tutorial_button)
    fun clickTutorialButton() {
        startActivity(Intent(context, TutorialActivity::class.java).putExtra("viaSetup", true))
    }

    fun requestSigninDialog() {
        // An earlier sign-in dialog is closed before a new one replaces it, unless the activity is
        // finishing.
        if (signInDialog != null && !activity.isFinishing) {
            signInDialog!!.dismiss()
        }
        signInDialog = SignInDialog(context)
        signInDialog!!.setSigninDialog(context,
            View.OnClickListener {
                // The Google client is built on every click. It asks for the email and for an ID
                // token for the server client id, which firebaseAuthWithGoogle turns into a
                // Firebase credential.
                val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .build()
                mGoogleSignInClient = GoogleSignIn.getClient(context, googleSignInOptions)
                val bundle = Bundle()
                bundle.putString("type", "Google")
                firebaseAnalytics.logEvent("login_button", bundle)
                googleLogin()
            },
            View.OnClickListener {
                val accessToken = AccessToken.getCurrentAccessToken()
                val bundle = Bundle()
                bundle.putString("type", "Facebook")
                firebaseAnalytics.logEvent("login_button", bundle)
                // A live Facebook token only shows a toast. A missing or expired token starts the
                // Facebook login through the login button.
                if (accessToken == null || accessToken.isExpired) {
                    facebookLoginButton.performClick()
                } else {
                    Toast.makeText(context, "Already LoggedIn", Toast.LENGTH_LONG).show()
                }
            },
            LoginButtonClickListener(this))
        // Not cancelable, so neither the back key nor a tap outside closes it; changeUserState
        // dismisses it after a sign-in or logout.
        signInDialog!!.setCancelable(false)
        signInDialog!!.show()
        firebaseAnalytics.logEvent("login_popup", null)
    }

    fun googleLogin() {
        startActivityForResult(mGoogleSignInClient?.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Google results are identified by RC_SIGN_IN. Every other request code goes to
        // callbackManager, which completes a Facebook login.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                // The loading dialog shows only for RESULT_OK, but the account is read in every
                // case. A cancelled sign-in gives an ApiException that is only logged.
                showLoadingDialog()
            }
            try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                Log.w("changeUserState", "Google sign in failed", e)
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // For Google, snsUserKey holds the ID token itself. A missing photo URL becomes the text
        // "null" through toString.
        snsUserKey = acct.idToken
        snsUserImagePath = acct.photoUrl.toString()
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // The listener is tied to the activity, so it is dropped if the activity stops first. On
        // success, the Firebase uid, not the Google account id, is the account sent to the server.
        auth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                checkTokenWithUserId(auth.currentUser?.uid.toString(), SNS_MODE_GOOGLE, acct.displayName.toString())
            } else {
                Log.w("loginsns2", "signInWithCredential:failure", task.exception)
            }
        }
    }

    fun facebookGraphInit(token: AccessToken) {
        // The Firebase credential is built from the Facebook access token string. Any later step
        // uses the Firebase user, not the Facebook id.
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                val user = auth.currentUser
                // The Firebase uid and display name become the server account and nickname.
                checkTokenWithUserId(user?.uid.toString(), SNS_MODE_FACEBOOK, user?.displayName.toString())
            } else {
                Log.w("loginFacebook2", "signInWithCredential:failure", task.exception)
            }
        }
    }

    /** GET /token for the account; an unknown account (no token in the answer) joins. */
    @Background
    open fun checkTokenWithUserId(userId: String, loginType: String, snsNickName: String) {
        val paramsHashMap = HashMap<String, Any>()
        // The token request carries only the account and its login type.
        paramsHashMap["account"] = userId
        paramsHashMap["type"] = loginType

        val requestGet = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TOKEN, paramsHashMap)
        // enqueue hands the call to OkHttp, so both callbacks run on OkHttp's threads, not on the
        // UI thread.
        client().newCall(requestGet).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                dismissLoadingDialog()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A body that is not JSON, or that lacks paid, token or, for a Purchased
                    // status, paidExpire, throws JSONException. That case is taken as an unknown
                    // account.
                    val responseJson = JSONObject(response.body()!!.string())
                    val paidStatus = responseJson.getString("paid")
                    var paidExpire = ""
                    // Only a "Purchased" status has an expiry date, stored as shown, e.g. "Mar 05, 2021".
                    if (paidStatus == "Purchased") {
                        // The parse and the formatter both use the default time zone, so the shown
                        // day is the day in the server's timestamp. The month name follows the
                        // device locale.
                        val apiParsingDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(responseJson.getString("paidExpire"))
                        val expireDateFormatToDevice = SimpleDateFormat("MMM dd, yyyy", resources.configuration.locale)
                        expireDateFormatToDevice.timeZone = TimeZone.getDefault()
                        paidExpire = expireDateFormatToDevice.format(apiParsingDate)
                    }
                    val userToken = responseJson.getString("token")
                    // The paid status and expiry are stored on every answer, so a status other
                    // than Purchased overwrites an earlier expiry with an empty one.
                    putPref("paid", "preferPaid", paidStatus)
                    UserInfo.mPaidStatus = paidStatus
                    putPref("paidExpire", "preferPaidExpire", paidExpire)
                    UserInfo.mPaidExpireDate = paidExpire
                    storeUser(userId, loginType, snsNickName, userToken)
                    changeUserState(true)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    // The join keeps the loading dialog up until its own answer or failure closes
                    // it.
                    joinNewUser(userId, loginType, snsNickName)
                } catch (exception: ParseException) {
                    // A Purchased answer with an unreadable expiry stores nothing and only closes
                    // the loading dialog.
                    exception.printStackTrace()
                    dismissLoadingDialog()
                }
            }
        })
    }

    fun joinNewUser(userId: String, loginType: String, nickName: String) {
        val paramsHashMap = HashMap<String, Any>()
        paramsHashMap["account"] = userId
        paramsHashMap["nickname"] = nickName
        paramsHashMap["type"] = loginType

        // The join request goes without a token because the user has none yet. The token in its
        // answer is stored just as on a normal sign-in.
        val request = ServerApiManagerClass.getRequestPostNoToken(ServerApiManagerClass.ServerApi.JOIN, paramsHashMap)
        client().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                dismissLoadingDialog()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    storeUser(userId, loginType, nickName, responseJson.getString("token"))
                    val bundle = Bundle()
                    bundle.putString("type", loginType)
                    // The join event records which login type created the account.
                    firebaseAnalytics.logEvent("join", bundle)
                    changeUserState(true)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    dismissLoadingDialog()
                }
            }
        })
    }

    fun storeUser(userId: String, loginType: String, nickName: String, userToken: String) {
        // Each value goes both to its own preferences file and to UserInfo, so the stored copy and
        // the in-memory copy agree. changeUserState(false) blanks these four plus the paid status
        // and expiry.
        putPref("token", "preferToken", userToken)
        UserInfo.mToken = userToken
        putPref("userType", "preferUserType", loginType)
        UserInfo.mUserSnsType = loginType
        putPref("userNick", "preferUserNick", nickName)
        UserInfo.mNickname = nickName
        putPref("userID", "preferUserId", userId)
        UserInfo.mUserId = userId
    }

    fun putPref(file: String, key: String, value: String) {
        // The same files are read by isSignedIn and updateUserView. apply makes the new value
        // visible to them at once.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun client(): OkHttpClient {
        // A new client is built for each request, with 30-second read and write timeouts and
        // OkHttp's default connect timeout.
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        return builder.build()
    }

    /**
     * Login: "success_login", the Crashlytics user and the push key. Logout: Firebase sign-out, the
     * six stored session values and UserInfo blanked, "success_logout". Both close the sign-in
     * dialog and refresh the account row.
     */
    @UiThread
    open fun changeUserState(isLogin: Boolean) {
        if (isLogin) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("success_login"))
            // Crashlytics is told the user only when both the id and the nickname are present.
            if (UserInfo.mUserId != "" && UserInfo.mNickname != "") {
                logUser(UserInfo.mUserId, UserInfo.mNickname)
            }
            // The push key is registered on every login, including a fresh join.
            registUserPushKey()
            dismissLoadingDialog()
        } else {
            // Only Firebase is signed out here. After that, every stored session value and its
            // UserInfo copy is blanked before the logout broadcast.
            FirebaseAuth.getInstance().signOut()
            putPref("paid", "preferPaid", "")
            UserInfo.mPaidStatus = ""
            putPref("paidExpire", "preferPaidExpire", "")
            UserInfo.mPaidExpireDate = ""
            putPref("token", "preferToken", "")
            UserInfo.mToken = ""
            putPref("userType", "preferUserType", "")
            UserInfo.mUserSnsType = ""
            putPref("userNick", "preferUserNick", "")
            UserInfo.mNickname = ""
            putPref("userID", "preferUserId", "")
            UserInfo.mUserId = ""
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("success_logout"))
        }
        // Both paths close any sign-in dialog. The account row is refreshed only while the
        // fragment's view exists, because a late network answer can arrive after the view is gone.
        signInDialog?.dismiss()
        if (view != null) {
            updateUserView()
        }
    }

    @Background
    open fun logUser(userEmail: String, userNickname: String) {
        // The user id goes into the Crashlytics email field, because changeUserState passes
        // UserInfo.mUserId here.
        Crashlytics.setUserEmail(userEmail)
        Crashlytics.setUserName(userNickname)
    }

    @Background
    open fun registUserPushKey() {
        val paramsHashMap = HashMap<String, Any>()
        try {
            // If the package cannot be found, only the two version fields are left out and the
            // rest is still sent.
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            paramsHashMap["app_ver"] = packageInfo.versionName ?: ""
            paramsHashMap["app_ver_code"] = packageInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        paramsHashMap["device_model"] = Build.MODEL
        paramsHashMap["device_type"] = "Android"
        paramsHashMap["device_uid"] = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        paramsHashMap["device_ver"] = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT
        paramsHashMap["push_key"] = FirebaseInstanceId.getInstance().token.toString()
        // Sent through getRequestPost, while the join uses getRequestPostNoToken.
        // PushKeyRegistrationCallback handles the answer on OkHttp's thread.
        val request = ServerApiManagerClass.getRequestPost(ServerApiManagerClass.ServerApi.PERSONAL_DEVICES, paramsHashMap)
        client().newCall(request).enqueue(PushKeyRegistrationCallback())
    }

    @UiThread
    open fun showLoadingDialog() {
        // Any loading dialog already showing is closed first, so a second call replaces the first
        // instead of stacking a new one on top.
        dismissLoadingDialog()
        loadingDialog = LoadingActivity(context)
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    @UiThread
    open fun dismissLoadingDialog() {
        // The reference is kept after dismissing, and dismissing a dialog that is already closed
        // does nothing.
        if (loadingDialog != null && !activity.isFinishing) {
            loadingDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tracker stops only if one was assigned, and the billing connection ends only if
        // afterView created the client.
        accessTokenTracker?.stopTracking()
        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }
    }
}
