/*
 * Shows the videos of one tag as a paged, pull-to-refresh list, and handles the sign-in and
 * permission steps needed before a video plays. afterView sets up shared fields and starts page 0.
 * Each getTagContents reply is appended to videoList, which the adapter holds directly; page 0
 * then installs the adapter, and later pages only notify it. Tapping a row either opens the
 * player, runs checkVideoPermission then completeCheckPermission, or opens the Google/Facebook
 * sign-in dialog. Sign-in goes through Firebase, then checkTokenWithUserId or joinNewUser, which
 * save the server token and account fields to SharedPreferences and UserInfo before
 * changeUserState broadcasts the login.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.branovio.seodang.Dialog.GoToPaymentDialog
import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.CustomBookmarkImage
import com.branovio.seodang.util.PaymentActivityManager
import com.branovio.seodang.util.SDAlertDialog
import com.branovio.seodang.util.SDToolbarActivity
import com.branovio.seodang.util.UseTimeManage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.malinskiy.superrecyclerview.OnMoreListener
import com.malinskiy.superrecyclerview.SuperRecyclerView

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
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
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.json.JSONException
import org.json.JSONObject

@EActivity(R.layout.selected_tag_contents_activity)
class SelectedTagContentsActivity : Activity() {
    /**
     * Assigned only in setContentData; facebookGraphInit and firebaseAuthWithGoogle read it to
     * sign in and to get the Firebase uid.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * These sns fields are filled by whichever sign-in path succeeds and then passed, as strings,
     * to checkTokenWithUserId.
     */
    private var snsEmail: String? = null
    private var snsNickname: String? = null
    private var snsType: String? = null
    private var snsUserId: String? = null
    /**
     * Shared manager; this activity registers itself in afterView, and both payment dialogs call
     * finishAllActivity on it.
     */
    lateinit var paymentActivityManager: PaymentActivityManager
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    val TAG = SelectedTagContentsActivity::class.java.simpleName
    /**
     * SuperRecyclerView supplies the refresh and load-more hooks and the more-progress view used
     * in setContentData.
     */
    @ViewById(R.id.seleted_tag_content_recyclerview)
    internal lateinit var tagContentRecyclerView: SuperRecyclerView
    /**
     * Its layout params are replaced in afterView so the title block is centered in the toolbar.
     */
    @ViewById(R.id.sd_toolbar_title)
    internal lateinit var toolbarTitle: RelativeLayout

    /**
     * Intent extra read by every page request, where it is appended to the TAGS path as "/" +
     * tagId.
     */
    @Extra
    lateinit var tagId : String
    /**
     * Intent extra shown as the toolbar title.
     */
    @Extra
    lateinit var tagName : String
    @Extra
    lateinit var tagLink : String

    /**
     * Both are set to this activity at the start of afterView; inner callbacks, dialogs and the
     * adapter all use them.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * The adapter keeps the instance it is given, so this list is changed in place (clear and
     * addAll) on the UI thread, and replacing the field would leave the adapter on the old list.
     */
    var videoList = ArrayList<ObjectVideo>()
    /**
     * Page size sent with every request, and also the remaining-item threshold passed to
     * setupMoreListener.
     */
    val onePageItemCount = 10
    /**
     * Page bound recomputed from every reply; onMoreAsked stops requesting once pageNum reaches
     * it.
     */
    var maxPageNum = 0

    /**
     * Runs after the views are injected: it sets the shared fields, builds the toolbar and list,
     * shows a non-cancelable loading dialog and starts the first page. setContentData,
     * notifyChange or a failure path dismisses that dialog later.
     */
    @AfterViews
    fun afterView() {
        // Set first because every later step, callback and the adapter reads these fields.
        context = this
        activity = this
        // Analytics instance used for the join, login_button and login_popup events.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        paymentActivityManager = PaymentActivityManager.getInstance()
        paymentActivityManager.addActivity(activity)
        // Wrap-content width, full height and centered gravity place the title block in the middle
        // of the toolbar, with a 10 px right margin.
        val lp = Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT
        )
        lp.gravity = Gravity.CENTER
        lp.rightMargin = 10
        toolbarTitle.layoutParams = lp

        // The helper's result is force-unwrapped; the action bar is set twice, and the second call
        // uses the toolbar returned after the back drawable is applied.
        val toolbar = SDToolbarActivity.getToolbar(activity)
        setActionBar(toolbar!!.getToolbar())
        toolbar.setToolbarTitle(tagName,resources.getColor(R.color.main_content_korean_text_color))
        toolbar.setToolbarBackground(android.R.color.white)
        toolbar.setToolbarMenuIconVisibility(View.GONE)

        val drawable = resources.getDrawable(R.drawable.title_icon_back)
        setActionBar(toolbar.getToolbarNavigation(drawable))
        // Home-as-up makes the back icon report android.R.id.home, which onOptionsItemSelected
        // turns into finish().
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        // A vertical LinearLayoutManager gives a single column of rows.
        val manager = LinearLayoutManager(activity)
        manager.orientation = RecyclerView.VERTICAL
        tagContentRecyclerView.setLayoutManager(manager)
        // 10 dp of space under each row; at density 2.0 that is 20 px after convertDpToPx and the
        // Int truncation.
        val decoration: RecyclerView.ItemDecoration = RecyclerViewDecoration(convertDpToPx(context, 10.0f).toInt())
        tagContentRecyclerView.addItemDecoration(decoration)

        // An older loading dialog is dismissed before the field is pointed at a new one, so none
        // stays on screen without a reference.
        if (loadingDialog != null && !activity.isFinishing)
            loadingDialog?.dismiss()

        // The list's own progress view is hidden; the modal loading dialog below is the indicator
        // for the first page.
        tagContentRecyclerView.hideProgress()

        loadingDialog = LoadingActivity(context)
        // Non-cancelable, so back cannot close it while page 0 is loading.
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()

        videoList.clear()
        // The first load always requests page 0 with onePageItemCount items.
        getTagContents(0, onePageItemCount)
    }

    /**
     * Posted to the UI thread because the page request's OkHttp failure callback calls it from a
     * worker thread.
     */
    @UiThread
    fun showRetryDialog(phase: Int) {
        val builder = SDAlertDialog.getRetryDialog(context, R.string.app_name,
                R.string.network_connection_error_msg, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // Phase 0 retries loading the page that failed, the last one asked for. Other
                // phases only close the dialog.
                when (phase) {
                    0 -> {
                        getTagContents(pageNum, onePageItemCount)
                    }
                    else -> {}
                }
                di.dismiss()
            }
        })
        // Non-cancelable, so the button is the only way out, and for phase 0 it also starts the
        // retry.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Retry prompt for the token and join calls; the button restarts from checkTokenWithUserId
     * with the same account values, which can again fall through to joinNewUser.
     */
    @UiThread
    fun showRetryTokenDialog(userId:String, loginType:String, snsNickName:String) {
        val builder = SDAlertDialog.getRetryDialog(context, R.string.app_name,
                R.string.network_connection_error_msg, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                checkTokenWithUserId(userId,loginType,snsNickName)
                di.dismiss()
            }
        })
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Runs on a background thread and returns at once after enqueueing; the reply arrives on an
     * OkHttp thread. The pageNum parameter shadows the field of the same name, so this method
     * never changes the field.
     */
    @Background
    fun getTagContents(pageNum: Int, size: Int) {
        val paramsHashMap = HashMap<String, Any>()
        // Page and size are sent as strings; page is zero-based, since the first load and a
        // refresh both ask for 0.
        paramsHashMap["page"] = pageNum.toString()
        paramsHashMap["size"] = size.toString()

        // The token is re-read from preferences on every call, so a token saved by a sign-in since
        // the last page is used; with none saved, the empty default is sent.
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")
        val requestGet = ServerApiManagerClass.getSelectedTagVideo(ServerApiManagerClass.ServerApi.TAGS, UserInfo.mToken, "/" + tagId, paramsHashMap)
        // Each call builds its own client with 30-second read and write timeouts; every request in
        // this class follows the same pattern.
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(requestGet).enqueue(object : Callback {
            // Network error or timeout: the loading dialog is closed and, unless the activity is
            // closing, a phase-0 retry dialog is offered for the page held in the pageNum field.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())

                if (!activity.isFinishing && loadingDialog != null)
                    loadingDialog?.dismiss()

                if (!activity.isFinishing)
                    showRetryDialog(0)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Only the JSON shape is checked, not the HTTP status, so any reply that lacks
                    // the fields below is handled by the JSONException branch.
                    val responseJson = JSONObject(response.body()!!.string())
                    val infoJson = responseJson.getJSONObject("_embedded")
                    val contentArray = infoJson.getJSONArray("videos")
                    val pageJson = responseJson.getJSONObject("page")
                    // Integer arithmetic on the reply's page block. Example: size 10 and
                    // totalPages 7 give 10 * 7 / 10 = 7, so pages 0 to 6 can be requested. With
                    // size equal to onePageItemCount the result is totalPages.
                    maxPageNum = pageJson.getInt("size") * pageJson.getInt("totalPages") / onePageItemCount

                    // Items are appended, so callers must clear videoList before loading page 0,
                    // as afterView and the refresh listener do. The adapter reads videoList, so
                    // the items are added on the UI thread, before the notify below.
                    val pageVideos = ArrayList<ObjectVideo>()
                    // Runs over 0 until length; an empty videos array adds nothing but still
                    // reaches the page-0 or notify step.
                    for (i in 0..contentArray.length() - 1) {
                        val itemVideoObject = contentArray.getJSONObject(i)
                        val objectVideo = ObjectVideo(itemVideoObject)
                        pageVideos.add(objectVideo)
                    }
                    runOnUiThread { videoList.addAll(pageVideos) }

                    // Page 0 builds a new adapter and listeners through setContentData; any later
                    // page only refreshes the adapter already holding videoList.
                    if (pageNum == 0) {
                        if (!activity.isFinishing) {
                            setContentData()
                        }
                    } else {
                        notifyChange()
                    }
                } catch (exception: JSONException) {
                    exception.printStackTrace()

                    if (!activity.isFinishing && loadingDialog != null)
                        loadingDialog?.dismiss()

                    Log.d("request", " request" + exception.toString())
                    runOnUiThread { videoList.clear() }
                    if (!activity.isFinishing) {
                        setContentData()
                    }
                }
            }

        })

    }

    /**
     * Runs on the UI thread after page 0 or a parse failure. It puts a new adapter over the shared
     * videoList and replaces the refresh and load-more listeners, so a later call swaps all three.
     * It also prepares Facebook login and Firebase auth and closes the loading dialog.
     */
    @UiThread
    fun setContentData() {
        val adapter : TagContentAdapter = TagContentAdapter(context, activity, videoList)
        tagContentRecyclerView.adapter = adapter
        tagContentRecyclerView.setRefreshListener(null)
        // Pull-to-refresh restarts at page 0; videoList is cleared first because replies append,
        // and the page-0 reply rebuilds the adapter.
        tagContentRecyclerView.setRefreshListener { // refresh data here
            pageNum = 0
            videoList.clear()
            getTagContents(pageNum, onePageItemCount)
        }

        // The list calls this when the user scrolls near the end, with onePageItemCount passed as
        // the threshold of remaining items.
        tagContentRecyclerView.setupMoreListener(object : OnMoreListener {
            override fun onMoreAsked(overallItemsCount: Int, itemsBeforeMore: Int, maxLastVisiblePosition: Int) {
                // pageNum is raised before the bound check and is not lowered if the request
                // fails, so the retry dialog asks for this same page. Example with maxPageNum 3:
                // calls raise it to 1 and 2 and load them; the next raises it to 3 and only hides
                // the more-progress view.
                pageNum ++
                if(pageNum < maxPageNum){
                    getTagContents(pageNum, onePageItemCount)
                } else {
                    tagContentRecyclerView.moreProgressView?.visibility = View.GONE
                }
            }
        }, onePageItemCount)

        // Called only from here, so the Facebook button is registered only after the first
        // setContentData.
        facebookInit()
        // The only assignment of auth; both sign-in paths that read it depend on this line having
        // run.
        auth = FirebaseAuth.getInstance()
        if (!activity.isFinishing && !isFinishing && loadingDialog != null)
            loadingDialog?.dismiss()
    }

    /**
     * Used for pages after the first. It refreshes every row of the existing adapter and closes
     * the loading dialog; with no adapter set yet, it does nothing, and the dialog is not closed
     * either.
     */
    @UiThread
    fun notifyChange(){
        if (tagContentRecyclerView != null && tagContentRecyclerView.adapter != null) {
            tagContentRecyclerView.adapter.notifyDataSetChanged()

            if (!isFinishing && loadingDialog != null)
                loadingDialog?.dismiss()
        }
    }

    /**
     * Last page asked for: raised by onMoreAsked, set to 0 by refresh, read by the phase-0 retry.
     * getTagContents only reads its own parameter.
     */
    var pageNum = 0
    /**
     * The layout's Facebook LoginButton; requestSigninDialog clicks it in code to start a Facebook
     * login.
     */
    @ViewById(R.id.facebook_login)
    internal lateinit var facebookLoginButton: LoginButton
    /**
     * Replaced by facebookInit; onActivityResult forwards every non-Google result to the instance
     * current at that time, which must be the one the button was registered with.
     */
    var callbackManager = CallbackManager.Factory.create()

    /**
     * The sign-in dialog in use; requestSigninDialog replaces it, and changeUserState dismisses it
     * after a login or logout.
     */
    var signInDialog: SignInDialog? = null

    /**
     * The single modal loading dialog. The adapter, sign-in paths and permission flow all show and
     * close it through this field, so each new dialog closes the previous one first.
     */
    var loadingDialog: LoadingActivity? = null
    /**
     * Request code that marks a Google sign-in result in onActivityResult; any other code goes to
     * Facebook's callback manager.
     */
    val RC_SIGN_IN = 999

    var accessToken: AccessToken? = null
    var accessTokenTracker: AccessTokenTracker? = null
    /**
     * Login type strings; they are sent to the server as type and saved as preferUserType.
     */
    private val SNS_MODE_FACEBOOK = "Facebook"
    private val SNS_MODE_GOOGLE = "Google"
    var snsUserKey: String? = null
    /**
     * Google photo URL as text; it is only written to the login log.
     */
    var snsUserImagePath: String? = null

    /**
     * Creates a new callback manager, asks for email and public_profile, and registers
     * FacebookInitCallback on the button; the login result comes back through onActivityResult to
     * this manager.
     */
    fun facebookInit() {
        callbackManager = CallbackManager.Factory.create()
        val permissionNeeds = Arrays.asList("email", "public_profile")
        if (activity != null) {
            facebookLoginButton.setReadPermissions(permissionNeeds)
            facebookLoginButton.registerCallback(callbackManager, FacebookInitCallback(this))
        }
    }

    /**
     * Handles Facebook login outcomes: success passes the access token to facebookGraphInit, while
     * cancel and error only show a toast. Its activity property shadows the outer field and is
     * used only as the toast context.
     */
    private inner class FacebookInitCallback
        (private var activity: SelectedTagContentsActivity) : FacebookCallback<LoginResult> {

        override fun onSuccess(loginResult: LoginResult) {
            facebookGraphInit(loginResult.accessToken)
        }

        override fun onCancel() {
            Toast.makeText(activity, "Login cancel", Toast.LENGTH_SHORT).show()
        }

        override fun onError(exception: FacebookException) {
            exception.printStackTrace()
            Toast.makeText(activity, "Login failed", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Turns the Facebook access token into a Firebase credential and signs in. On success the
     * Firebase uid becomes the account id for checkTokenWithUserId, with type Facebook; on failure
     * it only logs.
     */
    fun facebookGraphInit(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth?.signInWithCredential(credential)
            ?.addOnCompleteListener(activity, OnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("loginFacebook", "signInWithCredential:success")

                    val user = auth?.currentUser
                    snsUserId = user?.uid
                    snsNickname = user?.displayName
                    snsType = SNS_MODE_FACEBOOK
                    snsEmail = user?.email
                    Log.d(
                        "loginSuccess",
                        "email: " + snsEmail + "\n nick : " + snsNickname + " googleUserImagePath : " + snsUserImagePath + "  " + snsType + " UserId : " + snsUserId
                    )

                    // The values are converted with toString(), so a missing uid or nickname is
                    // sent as the text "null".
                    checkTokenWithUserId(snsUserId.toString(), snsType.toString(), snsNickname.toString())
                } else {
                    Log.w("loginFacebook2", "signInWithCredential:failure", task.exception)
                }
            })
    }

    /**
     * Asks the TOKEN endpoint for this account's token and paid status. A full reply saves paid
     * status, expiry, token, type, nickname and id to preferences and UserInfo, then calls
     * changeUserState(true). A reply without those fields goes to joinNewUser with the same
     * values.
     */
    @Background
    fun checkTokenWithUserId(userId: String, loginType: String, snsNickName: String){
        val paramsHashMap = HashMap<String, Any>()
        paramsHashMap["account"] = userId
        paramsHashMap["type"] = loginType

        val requestGet = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TOKEN, paramsHashMap)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(requestGet).enqueue(object : Callback {
            // On a network failure the retry dialog repeats this same call; the loading dialog is
            // left as it is.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())

                if (!activity.isFinishing)
                    showRetryTokenDialog(userId, loginType, snsNickName)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")

                    // paid is read first; if it is missing, the JSONException branch sends the
                    // account to joinNewUser.
                    val paidStatus = responseJson.getString("paid")
                    activity.getSharedPreferences("paid", Context.MODE_PRIVATE)?.edit()?.putString("preferPaid", paidStatus)?.apply()
                    UserInfo.mPaidStatus = paidStatus

                    // Only the exact value Purchased carries an expiry; any other status saves an
                    // empty expiry in preferences and UserInfo.
                    if(UserInfo.mPaidStatus.equals("Purchased")){
                        val paidExpireDate = responseJson.getString("paidExpire")
                        val userLocale = resources.configuration.locale
                        // The server value must match yyyy-MM-dd'T'HH:mm:ss and is parsed in the
                        // device's default time zone. It is then rewritten in the user's locale as
                        // a month-name date; a value that does not match throws ParseException.
                        val apiParsingDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(paidExpireDate)
                        val expireDateFormatToDevice = SimpleDateFormat("MMM dd, yyyy", userLocale)
                        expireDateFormatToDevice.timeZone = TimeZone.getDefault()
                        val formattedExpireDate = expireDateFormatToDevice.format(apiParsingDate)
                        Log.d("expireDate", formattedExpireDate.toString() + "locale : " + userLocale)
                        activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()?.putString("preferPaidExpire", formattedExpireDate)?.apply()
                        UserInfo.mPaidExpireDate = formattedExpireDate
                    }else {
                        activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()?.putString("preferPaidExpire", "")?.apply()
                        UserInfo.mPaidExpireDate = ""
                    }

                    // Token, type, nickname and id are saved to preferences and mirrored in
                    // UserInfo; later requests reload the token from preferences.
                    val userToken = responseJson.getString("token")
                    activity.getSharedPreferences("token", Context.MODE_PRIVATE)?.edit()?.putString("preferToken", userToken)?.apply()
                    UserInfo.mToken = userToken

                    activity.getSharedPreferences("userType", Context.MODE_PRIVATE)?.edit()?.putString("preferUserType", loginType)?.apply()
                    UserInfo.mUserSnsType = loginType

                    activity.getSharedPreferences("userNick", Context.MODE_PRIVATE)?.edit()?.putString("preferUserNick", snsNickName)?.apply()
                    UserInfo.mNickname = snsNickName

                    activity.getSharedPreferences("userID", Context.MODE_PRIVATE)?.edit()?.putString("preferUserId", userId)?.apply()
                    UserInfo.mUserId = userId

                    // changeUserState is a @UiThread method, so this call from the OkHttp thread
                    // posts it to the main thread.
                    changeUserState(true)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    joinNewUser(userId, loginType, snsNickName)

                    Log.d("request", " request" + exception.toString())
                } catch (exception: ParseException) {
                    exception.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }

        })
    }

    /**
     * PATCHes the TOKEN endpoint with the account and the stored token to get a new token, and
     * saves the same fields as checkTokenWithUserId. It then repeats checkVideoPermission for the
     * tapped item; videoId, itemList, position and myFragment are only carried through to that
     * check or to its retry dialog.
     */
    @Background
    fun refreshTokenWithUserId(userId: String, loginType: String, snsNickName: String, videoId:String, itemList: ArrayList<ObjectVideo>, position:Int, myFragment: SelectedTagContentsActivity){
        val userPatchToken = HashMap<String, Any>()
        userPatchToken["account"] = userId
        userPatchToken["type"] = loginType

        // The stored token is sent with the PATCH, so the refresh is made with the token the
        // failed check used.
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")
        val request = ServerApiManagerClass.patchUserToken(ServerApiManagerClass.ServerApi.TOKEN, userPatchToken, UserInfo.mToken)

        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(request).enqueue(object : Callback {
            // A network failure closes the loading dialog and offers the permission retry dialog,
            // not another refresh.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                loadingDialog?.dismiss()
                if (!activity.isFinishing)
                    retryCheckVideoPermission(videoId, itemList, position, myFragment)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")
                    val paidStatus = responseJson.getString("paid")
                    activity.getSharedPreferences("paid", Context.MODE_PRIVATE)?.edit()?.putString("preferPaid", paidStatus)?.apply()
                    UserInfo.mPaidStatus = paidStatus

                    if(UserInfo.mPaidStatus.equals("Purchased")){
                        val paidExpireDate = responseJson.getString("paidExpire")
                        val userLocale = resources.configuration.locale
                        val apiParsingDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(paidExpireDate)
                        val expireDateFormatToDevice = SimpleDateFormat("MMM dd, yyyy", userLocale)
                        expireDateFormatToDevice.timeZone = TimeZone.getDefault()
                        val formattedExpireDate = expireDateFormatToDevice.format(apiParsingDate)
                        Log.d("expireDate", formattedExpireDate.toString() + "locale : " + userLocale)
                        activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()?.putString("preferPaidExpire", formattedExpireDate)?.apply()
                        UserInfo.mPaidExpireDate = formattedExpireDate
                    }else {
                        activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()?.putString("preferPaidExpire", "")?.apply()
                        UserInfo.mPaidExpireDate = ""
                    }

                    val userToken = responseJson.getString("token")
                    activity.getSharedPreferences("token", Context.MODE_PRIVATE)?.edit()?.putString("preferToken", userToken)?.apply()
                    UserInfo.mToken = userToken

                    activity.getSharedPreferences("userType", Context.MODE_PRIVATE)?.edit()?.putString("preferUserType", loginType)?.apply()
                    UserInfo.mUserSnsType = loginType

                    activity.getSharedPreferences("userNick", Context.MODE_PRIVATE)?.edit()?.putString("preferUserNick", snsNickName)?.apply()
                    UserInfo.mNickname = snsNickName

                    activity.getSharedPreferences("userID", Context.MODE_PRIVATE)?.edit()?.putString("preferUserId", userId)?.apply()
                    UserInfo.mUserId = userId

                    // Once the new token is stored, this retries the video permission check that
                    // failed before, once.
                    tokenRefreshedForPermission = true
                    checkVideoPermission(videoId, itemList, position, myFragment)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    joinNewUser(userId, loginType, snsNickName)

                    Log.d("request", " request" + exception.toString())
                    loadingDialog?.dismiss()
                } catch (exception: ParseException) {
                    exception.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }

        })
    }

    fun joinNewUser(userId: String, loginType: String, nickName: String) {
        val paramsHashMap = HashMap<String, Any>()
        paramsHashMap["account"] = userId
        paramsHashMap["nickname"] = nickName
        paramsHashMap["type"] = loginType

        val requestPost = ServerApiManagerClass.getRequestPostNoToken(ServerApiManagerClass.ServerApi.JOIN, paramsHashMap)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(requestPost).enqueue(object : Callback {
            // Both failure branches lead to showRetryTokenDialog, which restarts from
            // checkTokenWithUserId rather than from join.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                loadingDialog?.dismiss()
                if (!activity.isFinishing)
                    showRetryTokenDialog(userId, loginType, nickName)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")

                    val userToken = responseJson.getString("token")
                    activity.getSharedPreferences("token", Context.MODE_PRIVATE)?.edit()?.putString("preferToken", userToken)?.apply()
                    UserInfo.mToken = userToken

                    activity.getSharedPreferences("userType", Context.MODE_PRIVATE)?.edit()?.putString("preferUserType", loginType)?.apply()
                    UserInfo.mUserSnsType = loginType

                    activity.getSharedPreferences("userNick", Context.MODE_PRIVATE)?.edit()?.putString("preferUserNick", nickName)?.apply()
                    UserInfo.mNickname = nickName

                    activity.getSharedPreferences("userID", Context.MODE_PRIVATE)?.edit()?.putString("preferUserId", userId)?.apply()
                    UserInfo.mUserId = userId
                    val bundle = Bundle()
                    bundle.putString("type", loginType)
                    // The join event carries only the login type.
                    firebaseAnalytics.logEvent("join", bundle)

                    changeUserState(true)
                } catch (exception: JSONException) {
                    exception.printStackTrace()

                    Log.d("request", " request" + exception.toString())
                    loadingDialog?.dismiss()
                    if (!activity.isFinishing)
                        showRetryTokenDialog(userId, loginType, nickName)
                }
            }

        })
    }

    /**
     * Applies a login or logout on the UI thread and reports it to other screens with the local
     * broadcasts success_login or success_logout; in both cases any open sign-in dialog is then
     * dismissed.
     */
    @UiThread
    fun changeUserState(isLogin: Boolean) {
        // Logs only whether a token is present, not its value.
        Log.d("myToken", if (UserInfo.mToken.isNullOrEmpty()) "empty" else "set")

        if (isLogin) {
            val intent = Intent("success_login")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            // Crashlytics receives the user id and nickname only when both are non-null and
            // non-empty.
            if(UserInfo.mUserId != null && UserInfo.mNickname != null && UserInfo.mUserId != "" && UserInfo.mNickname != ""){
                UserInfo.mUserId?.let { UserInfo.mNickname?.let { it1 -> logUser(it, it1) } }
            }

            // Login also registers this device's push key and closes the loading dialog.
            registUserPushKey()
            loadingDialog?.dismiss()
        } else {
            // Logout signs out of Firebase and blanks paid status, token, type, nickname and id in
            // both preferences and UserInfo before broadcasting.
            FirebaseAuth.getInstance().signOut()
            activity.getSharedPreferences("paid", Context.MODE_PRIVATE)?.edit()?.putString("preferPaid", "")?.apply()
            UserInfo.mPaidStatus = ""

            activity.getSharedPreferences("token", Context.MODE_PRIVATE)?.edit()?.putString("preferToken", "")?.apply()
            UserInfo.mToken = ""

            activity.getSharedPreferences("userType", Context.MODE_PRIVATE)?.edit()?.putString("preferUserType", "")?.apply()
            UserInfo.mUserSnsType = ""

            activity.getSharedPreferences("userNick", Context.MODE_PRIVATE)?.edit()?.putString("preferUserNick", "")?.apply()
            UserInfo.mNickname = ""

            activity.getSharedPreferences("userID", Context.MODE_PRIVATE)?.edit()?.putString("preferUserId", "")?.apply()
            UserInfo.mUserId = ""

            val intent = Intent("success_logout")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        if (signInDialog != null) {
            signInDialog!!.dismiss()
        }
    }

    /**
     * Sets the Crashlytics user fields on a background thread; changeUserState passes the user id
     * as the first argument.
     */
    @Background
    fun logUser(userEmail: String, userNickname: String) {
        Crashlytics.setUserEmail(userEmail)
        Crashlytics.setUserName(userNickname)
    }

    /**
     * Reports this device to PERSONAL_DEVICES after login: app version name and code, model,
     * platform, ANDROID_ID, OS release and the Firebase push token. The reply is only closed.
     */
    @Background
    fun registUserPushKey() {
        val paramsHashMap = HashMap<String, Any>()
        var appVersionName = ""
        var appVersionCode = ""
        // If the package lookup fails, both version fields are sent as empty strings.
        try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            appVersionName = packageInfo.versionName
            appVersionCode = packageInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        paramsHashMap["app_ver"] = appVersionName
        paramsHashMap["app_ver_code"] = appVersionCode
        paramsHashMap["device_model"] = Build.MODEL
        paramsHashMap["device_type"] = "Android"
        val deviceUid = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
        paramsHashMap["device_uid"] = deviceUid
        // The elvis falls back to the SDK level only when RELEASE is null.
        paramsHashMap["device_ver"] = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT
        // toString() turns a missing push token into the text null.
        paramsHashMap["push_key"] = FirebaseInstanceId.getInstance().token.toString()
        val requestPost = ServerApiManagerClass.getRequestPost(ServerApiManagerClass.ServerApi.PERSONAL_DEVICES, paramsHashMap)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(requestPost).enqueue(RegistUserPushKeyCallback())
    }

    /**
     * Fire-and-forget handler: a failure is only printed, and a response is closed without being
     * read so its connection is released.
     */
    private class RegistUserPushKeyCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    }

    /**
     * Non-cancelable prompt whose button repeats checkVideoPermission for the same item. It is
     * reached from network failures and from a second failed check after a token refresh.
     */
    @UiThread
    fun retryCheckVideoPermission(videoId: String, itemList: ArrayList<ObjectVideo>, position:Int, myFragment: SelectedTagContentsActivity){
        val builder = SDAlertDialog.getRetryDialog(context, R.string.app_name,
                R.string.network_connection_error_msg, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                checkVideoPermission(videoId, itemList, position, myFragment)
                di.dismiss()
            }
        })
        builder.setCancelable(false)
        builder.show()
    }

    /** Set when a token refresh repeats a permission check, so a failing check refreshes only once. */
    var tokenRefreshedForPermission = false

    /**
     * Asks the VIDEO endpoint whether the stored token may play videoId and reads watch,
     * remainTrial and alreadyViewed. A full reply clears tokenRefreshedForPermission and passes
     * the three values to completeCheckPermission. The loading dialog stays up until that method
     * or a failure path closes it.
     */
    @Background
    fun checkVideoPermission(videoId: String, itemList: ArrayList<ObjectVideo>, position:Int, myFragment: SelectedTagContentsActivity){
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")
        val request = ServerApiManagerClass.checkVideoPermission(ServerApiManagerClass.ServerApi.VIDEO, UserInfo.mToken, videoId.toString())
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A network failure goes straight to the retry dialog, with no token refresh.
                retryCheckVideoPermission(videoId, itemList, position, myFragment)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    val canWatch = responseJson.getBoolean("watch")
                    val trialCount = responseJson.getInt("remainTrial")
                    val isAlreadyView = responseJson.getBoolean("alreadyViewed")

                    // Cleared on success so the next failing check may refresh the token again.
                    tokenRefreshedForPermission = false
                    completeCheckPermission(canWatch, trialCount, isAlreadyView, videoId, itemList, position, myFragment)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    // A body without the expected permission fields is treated as a stale token.
                    // The token is refreshed and the check is then repeated from
                    // refreshTokenWithUserId. If that repeated check fails too, the retry dialog
                    // is offered instead of another refresh.
                    if (tokenRefreshedForPermission) {
                        tokenRefreshedForPermission = false
                        loadingDialog?.dismiss()
                        retryCheckVideoPermission(videoId, itemList, position, myFragment)
                    } else {
                        // The refresh uses the account held in UserInfo, which the login callbacks
                        // in this class fill in.
                        refreshTokenWithUserId(UserInfo.mUserId, UserInfo.mUserSnsType, UserInfo.mNickname, videoId, itemList, position, myFragment)
                    }
                }
            }
        })
    }

    /**
     * Shows the sign-in dialog with a Google handler, a Facebook handler and a close handler,
     * replacing any dialog already held in signInDialog. Opening the dialog and each button press
     * are logged to analytics.
     */
    fun requestSigninDialog() {
        if (signInDialog != null && !activity!!.isFinishing) {
            signInDialog!!.dismiss()
        }
        signInDialog = SignInDialog(context)
        if (signInDialog != null) {
            signInDialog!!.setSigninDialog(context,
                    View.OnClickListener {
                        Log.d("snsLogin", "click google")
                        // requestIdToken makes acct.idToken available, which
                        // firebaseAuthWithGoogle turns into the Firebase credential; the client is
                        // rebuilt on every click.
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
                        Log.d("snsLogin", "click facebook")
                        // A current, unexpired Facebook token only shows a toast. Otherwise the
                        // layout's Facebook button is clicked in code, and its result arrives
                        // through onActivityResult and FacebookInitCallback.
                        val accessToken = AccessToken.getCurrentAccessToken()
                        val isLoggedIn = accessToken != null && !accessToken.isExpired
                        val bundle = Bundle()
                        bundle.putString("type", "Facebook")
                        firebaseAnalytics.logEvent("login_button", bundle)
                        if (!isLoggedIn) {
                            facebookLoginButton.performClick()
                        } else {
                            Toast.makeText(context, "Already LoggedIn", Toast.LENGTH_LONG).show()
                        }
                    },
                    RequestSigninDialogListener(this))
            signInDialog!!.setCancelable(false)
            signInDialog!!.show()
            firebaseAnalytics.logEvent("login_popup", null)
        }
    }

    /**
     * Close handler for the sign-in dialog; it reads signInDialog when clicked, so it closes
     * whichever dialog the activity holds at that moment.
     */
    private class RequestSigninDialogListener(private val activity: SelectedTagContentsActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.signInDialog?.dismiss()
        }
    }

    /**
     * Set on each Google click in the sign-in dialog before googleLogin runs.
     */
    var mGoogleSignInClient: GoogleSignInClient? = null
    fun googleLogin() {
        val signInIntent = mGoogleSignInClient?.signInIntent
        // The result returns to onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Decides on the UI thread what a tap on position does. With watch true, a Purchased user or
     * an already viewed video plays at once. Otherwise, with trials left, a one-time dialog offers
     * to play; with none left, or with watch false, a payment dialog finishes the registered
     * activities and broadcasts need_purchase. The loading dialog is closed at the end in every
     * branch.
     */
    @UiThread
    fun completeCheckPermission(canWatch:Boolean, remainTrialCount:Int, isAlreadyView:Boolean, videoId: String, itemList: ArrayList<ObjectVideo>, position:Int, myFragment: SelectedTagContentsActivity){
        if (canWatch) {
            if(UserInfo.mPaidStatus.equals("Purchased")){
                // The player receives the item's video, focus subtitle, times, bookmark flag and
                // stage. focusVB is read from videoList; itemList is that same list when the
                // adapter starts the check.
                PlayVideoWithSubtitleActivity_.intent(context)
                        .youtubeVideoId(itemList[position].videoUrl)
                        .focusKoreanSub(itemList[position].focusSub.koreanSub)
                        .focusVB(videoList[position].focusSub.koreanVB)
                        .subtitleLink(itemList[position].subTitleLink)
                        .startTime(itemList[position].startTime)
                        .endTime(itemList[position].endTime)
                        .focusStartTime(itemList[position].focusSub.vpos)
                        .focusEndTime(itemList[position].focusSub.vend)
                        .videoId(itemList[position].videoId)
                        .isBookmark(itemList[position].isBookmark)
                        .stageLevel(itemList[position].stage)
                        .start()
            } else {
                if(isAlreadyView){
                    PlayVideoWithSubtitleActivity_.intent(context)
                            .youtubeVideoId(itemList[position].videoUrl)
                            .focusKoreanSub(itemList[position].focusSub.koreanSub)
                            .focusVB(videoList[position].focusSub.koreanVB)
                            .subtitleLink(itemList[position].subTitleLink)
                            .startTime(itemList[position].startTime)
                            .endTime(itemList[position].endTime)
                            .focusStartTime(itemList[position].focusSub.vpos)
                            .focusEndTime(itemList[position].focusSub.vend)
                            .videoId(itemList[position].videoId)
                            .isBookmark(itemList[position].isBookmark)
                            .stageLevel(itemList[position].stage)
                            .start()
                } else {
                    if (remainTrialCount > 0) { // trials left: offer a single viewing
                        // Its first button plays the video and closes the dialog; the second only
                        // closes it.
                        val onceVideoDialog = OnceVideoDialog(context)
                        if (onceVideoDialog != null) {
                            onceVideoDialog.setDialog(context,
                                    View.OnClickListener {
                                        PlayVideoWithSubtitleActivity_.intent(context)
                                                .youtubeVideoId(itemList[position].videoUrl)
                                                .focusKoreanSub(itemList[position].focusSub.koreanSub)
                                                .focusVB(videoList[position].focusSub.koreanVB)
                                                .subtitleLink(itemList[position].subTitleLink)
                                                .startTime(itemList[position].startTime)
                                                .endTime(itemList[position].endTime)
                                                .focusStartTime(itemList[position].focusSub.vpos)
                                                .focusEndTime(itemList[position].focusSub.vend)
                                                .videoId(itemList[position].videoId)
                                                .isBookmark(itemList[position].isBookmark)
                                                .stageLevel(itemList[position].stage)
                                                .start()
                                        onceVideoDialog.dismiss()
                                    },
                                    CompleteCheckPermissionCallback(onceVideoDialog)
                            )
                            onceVideoDialog.setCancelable(false)
                            if (!activity.isFinishing) {
                                onceVideoDialog.show()
                            }
                        }
                    } else { // no trials left: go to payment page
                        val goToPaymentDialog = GoToPaymentDialog(context)
                        if (goToPaymentDialog != null) {
                            goToPaymentDialog.setDialog(context,
                                    View.OnClickListener {
                                        goToPaymentDialog.dismiss()
                                        // This branch finishes the registered activities before
                                        // broadcasting need_purchase; the watch-false branch below
                                        // broadcasts first.
                                        myFragment.paymentActivityManager.finishAllActivity()
                                        val intent = Intent("need_purchase")
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                                    }
                            )
                            goToPaymentDialog.setCancelable(false)
                            goToPaymentDialog.show()
                        }
                    }
                }
            }
        } else { // need payment
            val goToPaymentDialog = GoToPaymentDialog(context)
            if (goToPaymentDialog != null) {
                goToPaymentDialog.setDialog(context,
                        View.OnClickListener {
                            goToPaymentDialog.dismiss()
                            val intent = Intent("need_purchase")
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                            myFragment.paymentActivityManager.finishAllActivity()
                        }
                )
                goToPaymentDialog.setCancelable(false)
                goToPaymentDialog.show()
            }
        }
        // Runs after whichever branch was taken, so the loading dialog from the tap never stays
        // behind a player or dialog.
        if (myFragment.loadingDialog != null && !activity.isFinishing) {
            myFragment.loadingDialog?.dismiss()
        }
    }

    /**
     * Second button of the one-time-view dialog; it only closes the dialog, so the video is not
     * played.
     */
    private class CompleteCheckPermissionCallback(private val dialog: OnceVideoDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Replaces any current loading dialog with a new non-cancelable one. It is used when Google
     * sign-in returns OK, so the dialog covers the Firebase and token calls that follow.
     */
    @UiThread
    fun showLoadingDialog(){
        if (loadingDialog != null && !activity.isFinishing) {
            loadingDialog?.dismiss()
        }
        loadingDialog = LoadingActivity(context)
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    /**
     * Sends Google results by RC_SIGN_IN and every other result to the Facebook callback manager.
     * For Google the loading dialog is shown only for RESULT_OK, but the account is read for any
     * result code, and a cancelled sign-in ends in the ApiException log.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
               showLoadingDialog()
            }
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                // The account is force-unwrapped once no exception was thrown.
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w("changeUserState", "Google sign in failed", e)
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies the Google profile into the sns fields and signs in to Firebase with the Google ID
     * token. On success it passes the Firebase uid, the type Google and the display name to
     * checkTokenWithUserId; a failed Firebase sign-in closes the loading dialog opened in
     * onActivityResult.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d("loginsns", "firebaseAuthWithGoogle:" + acct.id!!)

        val personEmail = acct.email
        snsUserKey = acct.idToken
        val personPhoto = acct.photoUrl
        snsUserImagePath = personPhoto.toString()
        snsNickname = acct.displayName
        snsType = SNS_MODE_GOOGLE
        snsEmail = personEmail


        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth!!.signInWithCredential(credential)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    Log.d("loginsns2", "signInWithCredential:success")
                    val user = auth!!.currentUser
                    snsUserId = user?.uid
                    Log.d(
                        "loginSuccess",
                        "email: " + personEmail + "\n nick : " + snsNickname + " googleUserImagePath : " + snsUserImagePath + "  " + snsType + " UserId : " + snsUserId
                    )

                    checkTokenWithUserId(snsUserId.toString(), snsType.toString(), snsNickname.toString())
                } else {
                    Log.w("loginsns2", "signInWithCredential:failure", task.exception)
                    loadingDialog?.dismiss()
                }
            }
    }

    /**
     * Adapter over the activity's shared videoList. It is nested, not inner, so it reaches the
     * activity only through the activity argument, which it casts to SelectedTagContentsActivity
     * for the loading dialog, permission check and sign-in dialog. Each row shows a thumbnail,
     * duration, the focus subtitle pair and a bar sized by the video's stage.
     */
    class TagContentAdapter(val context: Context, val activity : Activity, val videoList: ArrayList<ObjectVideo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Builds a row and, for the stage of videoList[viewType], a colored view pinned to the
         * bottom of progressStateLayout. Its height is set in a global layout listener, because
         * the container's height is only known after layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.items_content_selected_tag, parent, false)
            val holder = TagContentViewHolder(view)
            // Captured and overwritten by the layout listener; it only carries the height into the
            // layout params.
            var stateheight = 0
            val currentProgressView = LinearLayout(context)

            // the view type is the item position; the progress bar height follows the video's stage
            if (viewType >= 0) {
                // Stage 0 gives height 0, stage 1 a third, stage 2 two thirds, and any other value
                // the full container. Example: a 90 px container gives 0, 30, 60 or 90 px.
                if (videoList[viewType].stage == 0) {
                    if (!holder.updated) {
                        val vto = holder.progressStateLayout.viewTreeObserver

                        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // The listener removes itself on its first call, so the height is
                                // computed once per holder.
                                holder.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                stateheight = 0
                                currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, stateheight)
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                currentProgressView.setLayoutParams(params)
                            }
                        })
                    }

                    holder.updated = true
                    holder.progressStateLayout.addView(currentProgressView)

                } else if (videoList[viewType].stage == 1) {
                    if (!holder.updated) {
                        val vto = holder.progressStateLayout.viewTreeObserver

                        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                holder.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                // Integer division: a 100 px container gives 33 px.
                                stateheight = holder.progressStateLayout.height / 3
                                currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, stateheight)
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                currentProgressView.setLayoutParams(params)
                            }
                        })
                    }

                    holder.updated = true
                    holder.progressStateLayout.addView(currentProgressView)

                } else if (videoList[viewType].stage == 2) {
                    if (!holder.updated) {
                        val vto = holder.progressStateLayout.viewTreeObserver

                        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                holder.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                // Division comes first: a 100 px container gives 33 * 2 = 66 px.
                                stateheight = holder.progressStateLayout.height / 3 * 2
                                currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, stateheight)
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                currentProgressView.setLayoutParams(params)
                            }
                        })
                    }

                    holder.updated = true
                    holder.progressStateLayout.addView(currentProgressView)

                } else {
                    if (!holder.updated) {
                        val vto = holder.progressStateLayout.viewTreeObserver

                        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                holder.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                // Any stage other than 0, 1 or 2 fills the whole container height.
                                stateheight = holder.progressStateLayout.height
                                currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, stateheight)
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                currentProgressView.setLayoutParams(params)
                            }
                        })
                    }

                    holder.updated = true
                    holder.progressStateLayout.addView(currentProgressView)

                }
            }

            return holder
        }

        /**
         * Each position is its own view type, so a holder is only reused for the same position,
         * and onCreateViewHolder can read the stage by index.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Looks up the row's views once; updated records that the stage bar has been set up for
         * this holder.
         */
        class TagContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val coverImageView : CustomBookmarkImage = itemView.findViewById<View>(R.id.cover_imageview) as CustomBookmarkImage
            val tagContentKoreanSubTitle : TextView = itemView.findViewById<View>(R.id.tag_content_korean_subtitle) as TextView
            val tagContentGlobalSubTitle : TextView = itemView.findViewById<View>(R.id.tag_content_global_subtitle) as TextView
            val progressStateLayout : RelativeLayout = itemView.findViewById<View>(R.id.progress_state_layout) as RelativeLayout
            var updated : Boolean = false
            val durationTimeText : TextView = itemView.findViewById<View>(R.id.item_duration) as TextView
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        /**
         * Binds the thumbnail, duration and subtitles, and sets a tap handler that captures
         * position at bind time.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as TagContentViewHolder
            viewHolder.itemView.setOnClickListener {
                Log.d("clickEvent", "itemLayout Click" + position.toString())

                // The token is reloaded from preferences on each tap. With a token, payment mode
                // runs the permission check behind a new loading dialog, and otherwise the player
                // opens directly. With no token and an empty user id, the sign-in dialog opens;
                // with no token and a null or non-empty id, the tap does nothing.
                UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")

                if (UserInfo.mToken != null && UserInfo.mToken != "") {
                    if(UserInfo.usePaymentVersion){
                        // The cast requires the adapter to be built with this activity as
                        // activity, as setContentData does.
                        val myFragment : SelectedTagContentsActivity = (activity as SelectedTagContentsActivity)
                        if (myFragment != null && myFragment.loadingDialog != null) {
                            myFragment.loadingDialog?.dismiss()
                        }
                        myFragment.loadingDialog = LoadingActivity(context)
                        myFragment.loadingDialog?.setCancelable(false)
                        myFragment.loadingDialog?.show()
                        // videoList and position are passed along so completeCheckPermission can
                        // read the tapped item when the reply arrives.
                        myFragment.checkVideoPermission(videoList[position].videoId.toString(), videoList, position, myFragment)
                    } else {
                        PlayVideoWithSubtitleActivity_.intent(context)
                                .youtubeVideoId(videoList[position].videoUrl)
                                .focusKoreanSub(videoList[position].focusSub.koreanSub)
                                .focusVB(videoList[position].focusSub.koreanVB)
                                .subtitleLink(videoList[position].subTitleLink)
                                .startTime(videoList[position].startTime)
                                .endTime(videoList[position].endTime)
                                .focusStartTime(videoList[position].focusSub.vpos)
                                .focusEndTime(videoList[position].focusSub.vend)
                                .videoId(videoList[position].videoId)
                                .isBookmark(videoList[position].isBookmark)
                                .stageLevel(videoList[position].stage)
                                .start()
                    }
                } else if(UserInfo.mUserId != null && UserInfo.mUserId == "") {
                    (activity as SelectedTagContentsActivity).requestSigninDialog()
                    if (activity != null && (activity as SelectedTagContentsActivity).loadingDialog != null) {
                        (activity as SelectedTagContentsActivity).loadingDialog?.dismiss()
                    }
                }
            }

            // Thumbnails are center-cropped, with a default image shown until loading finishes.
            val requestOptions = RequestOptions()
            requestOptions.transforms(CenterCrop())

            Glide.with(context)
                .load(videoList[position].videoThumbUrl)
                .apply(requestOptions)
                .placeholder(R.drawable.default_feed_image)
                .into(viewHolder.coverImageView)

            // length is treated as whole seconds: 125 becomes 2:05, and 3600 becomes 60:00 since
            // there is no hour field.
            val strRunningTime = String.format("%d:%02d", videoList[position].length/60, videoList[position].length%60)
            viewHolder.durationTimeText.text = strRunningTime
            viewHolder.tagContentKoreanSubTitle.text = videoList[position].focusSub.koreanSub
            viewHolder.tagContentGlobalSubTitle.text = videoList[position].focusSub.globalSub
        }

    }

    /**
     * Adds divHeight pixels below every row, the last one included.
     */
    inner class RecyclerViewDecoration(private val divHeight: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.bottom = divHeight

        }
    }

    /**
     * Multiplies by the display density: 10 dp at density 3.0 is 30 px. afterView truncates the
     * result to Int.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The toolbar back icon arrives as android.R.id.home. It sets isReturn on the shared use-time
     * tracker before finishing, and the onPause that follows reads that flag and skips
     * checkStateEnd.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            val useTimeManage = UseTimeManage.getInstance()
            useTimeManage.isReturn = true

            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Starts the use-time check unless the tracker's next flag is set; onPause resets next to
     * false on every pause.
     */
    override fun onResume() {
        super.onResume()
        val useTimeManage = UseTimeManage.getInstance()
        if(!useTimeManage.next) {
            useTimeManage.checkStateStart()
        }
    }

    /**
     * Closes the loading dialog unless finishing, ends the use-time check unless isReturn is set,
     * then clears next; isReturn itself is not reset here.
     */
    override fun onPause() {
        super.onPause()

        if (!activity.isFinishing)
            loadingDialog?.dismiss()

        val useTimeManage = UseTimeManage.getInstance()
        if(!useTimeManage.isReturn){
            useTimeManage.checkStateEnd()
        }

        useTimeManage.setNext(false)
    }

    override fun onStop() {
        super.onStop()
    }
}
