/*
 * Shows search results for a keyword given as an intent extra: a horizontal strip of matching tags
 * and a vertical, paged list of videos. afterView requests the tags; the tag reply installs the
 * tag adapter and asks for video page 0, and scrolling to the last row requests later pages into
 * the shared videoList. Tapping a video without a stored token opens a sign-in dialog whose Google
 * or Facebook login goes through Firebase and then to the server for a token, stored in
 * preferences and UserInfo. With a token, the server's permission reply chooses between playing, a
 * trial and payment.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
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
import com.branovio.seodang.ObjectModel.ObjectTag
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
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.malinskiy.superrecyclerview.SuperRecyclerView

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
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

/**
 * The EActivity annotation has AndroidAnnotations generate a subclass that inflates this layout,
 * injects the extra and the views, and then calls afterView; the class is open so that generated
 * subclass can extend it.
 */
@EActivity(R.layout.activity_search_tag)
open class SearchedTagActivity : Activity() {
    /**
     * Set in afterView and used to log the login_button, login_popup and join analytics events.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    val TAG = "SearchedTagActivity"
    /**
     * Injected from the launching intent before afterView runs; it is sent as the search keyword
     * for both the tag and the video requests and shown as the toolbar title.
     */
    @Extra
    lateinit var searchTagKeyword: String
    /**
     * Horizontal list of matching tags, given a new adapter on each tag response.
     */
    @ViewById(R.id.searched_tag_recyclerview)
    internal lateinit var searchedTagRecyclerView: SuperRecyclerView
    /**
     * Vertical list of matching videos; its adapter reads videoList directly, so videoList should
     * change only on the UI thread and be followed by a notify or a new adapter.
     */
    @ViewById(R.id.searched_video_recyclerview)
    internal lateinit var searchedVideoRecyclerView: SuperRecyclerView
    /**
     * Number of pages the scroll listener may ask for, recomputed from each video response; pages
     * 1 up to maxPageNum - 1 are requested on scroll. It stays 0 until the first page arrives, so
     * no scroll request can go out before that.
     */
    var maxPageNum: Int = 0
    /**
     * Index of the last video page asked for by scrolling; reset to 0 by pull-to-refresh and read
     * by the retry dialog for phase 1.
     */
    var pageNum: Int = 0
    // outlet
    @ViewById(R.id.sd_toolbar_title)
    internal lateinit var toolbarTitle: RelativeLayout
    //variable
    lateinit var paymentActivityManager: PaymentActivityManager
    /**
     * Both context and activity are set to this activity in afterView and used by every callback
     * afterwards, so no method that reads them may run before afterView.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * The loading dialog in use; each place that replaces it dismisses the old one first. Its
     * visibility also gates scroll paging, and the row click and completeCheckPermission reach it
     * through the activity.
     */
    var loadingDialog: LoadingActivity? = null
    /**
     * Results of the last tag search; cleared and refilled on each tag response and handed by
     * reference to the tag adapter.
     */
    var tagList = ArrayList<ObjectTag>()
    /**
     * All video rows loaded so far, across pages; the video adapter holds this same list, so rows
     * added here appear after a notify.
     */
    var videoList = ArrayList<ObjectVideo>()

    /**
     * Sign-in dialog currently shown, if any; changeUserState dismisses it once a login or logout
     * completes.
     */
    var signInDialog: SignInDialog? = null
    /**
     * Request code passed to startActivityForResult for Google sign-in; onActivityResult compares
     * against it to route the result to Google and sends every other code to the Facebook callback
     * manager.
     */
    val RC_SIGN_IN = 999

    //googlelogin
    var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Values collected from a Google or Facebook login; the id, type and nickname are later handed
     * to checkTokenWithUserId as strings.
     */
    private var snsUserId: String? = null
    private var snsNickname: String?= null
    var snsUserImagePath: String?= null
    var snsUserKey:String?=null
    private var snsType: String? = null
    private var snsEmail: String? = null
    /**
     * Login type strings sent to the server as the type parameter and then stored as the user's
     * login type.
     */
    private val SNS_MODE_FACEBOOK = "Facebook"
    private val SNS_MODE_GOOGLE = "Google"
    /**
     * Assigned in updateVideoData, so Firebase sign-in through facebookGraphInit or
     * firebaseAuthWithGoogle needs the first video response to have been handled.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Created with the activity and recreated by each facebookInit call; the login button callback
     * is registered on the current instance, and onActivityResult forwards non-Google results to
     * that same field.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    //facebooklogin
    var accessToken: AccessToken? = null
    var accessTokenTracker: AccessTokenTracker? = null

    /**
     * Facebook's login button; the Facebook choice in the sign-in dialog triggers it with
     * performClick, so its read permissions and callback must already be set by facebookInit.
     */
    @ViewById(R.id.facebook_login)
    internal lateinit var facebookLoginButton: LoginButton

    /**
     * Runs once after views and extras are injected: sets up analytics, registers with the payment
     * manager, styles the toolbar, configures both lists, shows a blocking loading dialog and
     * starts the tag search.
     */
    @AfterViews
    fun afterView() {
        context = this
        activity = this

        // Obtain the FirebaseAnalytics instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        paymentActivityManager = PaymentActivityManager.getInstance()
        // Registers this activity with the shared PaymentActivityManager, whose finishAllActivity
        // is called when the user chooses payment in completeCheckPermission.
        paymentActivityManager.addActivity(activity)

        // The title layout is centered in the toolbar, takes the full toolbar height and keeps a
        // 10px right margin.
        var params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        params.rightMargin = 10
        toolbarTitle.setLayoutParams(params)

        // The toolbar wrapper comes from SDToolbarActivity; when present it becomes the action bar
        // and shows the keyword as a title on a white background with the menu icon hidden.
        var toolbar = SDToolbarActivity.getToolbar(activity)
        if (toolbar != null) {
            setActionBar(toolbar.getToolbar())
            toolbar.setToolbarTitle(searchTagKeyword, resources.getColor(R.color.main_content_korean_text_color))
            toolbar.setToolbarBackground(android.R.color.white)
            toolbar.setToolbarMenuIconVisibility(View.GONE)
        }

        var icon = resources.getDrawable(R.drawable.title_icon_back)
        // A second setActionBar call installs the navigation toolbar with the back icon; the
        // home-as-up flags make taps on it arrive as android.R.id.home in onOptionsItemSelected.
        setActionBar(toolbar!!.getToolbarNavigation(icon))
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        searchedTagRecyclerView.setLayoutManager(layoutManager)
        // Item spacing is 10dp converted to whole pixels; at density 2.0 that is 20px, at 2.625 it
        // is 26.25 truncated by toInt to 26.
        searchedTagRecyclerView.addItemDecoration(TagRecyclerViewDecoration(convertDpToPx(context, 10F).toInt()))
        // Hides the list's own progress indicator; loading is shown by the loading dialog instead.
        searchedTagRecyclerView.hideProgress()

        val videoLayoutManager = LinearLayoutManager(activity)
        videoLayoutManager.orientation = LinearLayoutManager.VERTICAL
        searchedVideoRecyclerView.setLayoutManager(videoLayoutManager)
        searchedVideoRecyclerView.addItemDecoration(VideoRecyclerViewDecoration(convertDpToPx(context, 10F).toInt()))
        searchedVideoRecyclerView.hideProgress()

        // Lists start empty; the dialog shown next blocks input until updateVideoData dismisses it
        // after the tag response and the first video response have both been handled.
        tagList.clear()
        videoList.clear()
        if (loadingDialog != null && !activity.isFinishing) {
            loadingDialog!!.dismiss()
        }
        loadingDialog = LoadingActivity(context)
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.show()

        // request tag search list
        getSearchTagList()
    }

    // retry dialog for the token check and join requests
    @UiThread
    fun showRetryCheckTokenDialog(userId: String, loginType: String, snsNickName: String, phase: Int) {
        // Non-cancelable dialog that reruns the failed login step on confirm: phase 0 repeats the
        // token lookup, phase 1 repeats the join, and any other phase only closes the dialog.
        SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg
                , DialogInterface.OnClickListener { dialog, which ->
            if (phase == 0) {
                checkTokenWithUserId(userId, loginType, snsNickName)
            } else if (phase == 1) {
                joinNewUser(userId, loginType, snsNickName)
            }
            dialog.dismiss()
        }

        ).setCancelable(false).show()
    }

    /**
     * Runs on the UI thread because it is called from OkHttp callback threads. Phase 0 repeats the
     * whole tag search, which on success also reloads video page 0; phase 1 repeats a single video
     * page.
     */
    @UiThread
    fun showRetryDialog(phase: Int) {
        SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg
                , DialogInterface.OnClickListener { dialog, which ->
            if (phase == 0) {
                getSearchTagList()
            } else if (phase == 1) {
                // the page that failed: pageNum is the last page asked for
                getSearchedVideo(pageNum, 10)
            }
            dialog.dismiss()
        }

        ).setCancelable(false).show()
    }

    /**
     * Runs on a background thread and asks the tag search endpoint for up to 1000 tags in one
     * request, so tags are not paged. A response that parses, or one that throws JSONException,
     * ends in updateTagData, which then loads video page 0.
     */
    @Background
    fun getSearchTagList() {
        var requestParam = HashMap<String, Any>()
        requestParam.put("keyword", searchTagKeyword)
        requestParam.put("size", 1000.toString())

        var call = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TAG_SEARCH, requestParam)
        // Each request builds its own client with 30-second read and write timeouts; enqueue
        // returns at once and the callback runs later on an OkHttp thread, not the UI thread.
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                // The retry dialog is shown only while the activity is not finishing, so no dialog
                // is attached to a screen that is closing.
                if (!activity.isFinishing) {
                    showRetryDialog(0)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is read fully as a string and expected to hold _embedded.tags; a
                    // missing key or malformed text throws JSONException and is handled below.
                    val json = JSONObject(response.body()!!.string())
                    Log.d("request", "success request" + json.toString())
                    val embeddedJson = json.getJSONObject("_embedded")
                    val jsonArray = embeddedJson.getJSONArray("tags")
                    tagList.clear()
                    // For an empty array the range 0..-1 is empty, so the loop adds nothing and an
                    // empty adapter is installed.
                    for(i in 0..(jsonArray.length()-1)){
                        var tagJson = jsonArray.getJSONObject(i)
                        var tagData = ObjectTag(tagJson)
                        tagList.add(tagData)
                    }
                    updateTagData()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("request", " request" + e.toString())
                    tagList.clear()
                    updateTagData()
                }
            }
        })
    }

    /**
     * Loads one page of videos for the keyword with the stored token and appends it to videoList.
     * Page 0 installs a new adapter and listeners through updateVideoData; later pages only notify
     * the existing adapter.
     */
    @Background
    fun getSearchedVideo(pageNum: Int, size: Int) {
        var requestParam = HashMap<String, Any>()
        requestParam.put("keyword", searchTagKeyword)
        requestParam.put("page", pageNum.toString())
        requestParam.put("size", size.toString())
        // The token is re-read from the token preferences file on every call, so a login made
        // after this screen opened is used at once; an absent token becomes an empty string.
        UserInfo.mToken = activity.getSharedPreferences("token", 0).getString("preferToken", "")
        var call = ServerApiManagerClass.getRequestGetWithToken(ServerApiManagerClass.ServerApi.VIDEO_SEARCH, requestParam, UserInfo.mToken)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                if (!activity.isFinishing) {
                    showRetryDialog(1)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body()!!.string())
                    val embeddedJson = json.getJSONObject("_embedded")
                    val jsonArray = embeddedJson.getJSONArray("videos")
                    val pageJson = json.getJSONObject("page")
                    // Converts the server's page info into a count of 10-row pages: size 20 and
                    // totalPages 3 give 60 / 10 = 6, so scrolling may request pages 1 to 5. With
                    // size 10 the result equals totalPages.
                    maxPageNum = (pageJson.getInt("size") * pageJson.getInt("totalPages")) / 10
                    // Results are appended, not replaced. Callers clear videoList before asking
                    // for page 0, so a refresh does not duplicate rows. The adapter reads
                    // videoList, so the rows are added on the UI thread, before the notify below.
                    val pageVideos = ArrayList<ObjectVideo>()
                    for(i in 0..(jsonArray.length()-1)){
                        var videoJson = jsonArray.getJSONObject(i)
                        var videoData = ObjectVideo(videoJson)
                        pageVideos.add(videoData)
                    }
                    runOnUiThread { videoList.addAll(pageVideos) }
                    // Page 0 means a fresh list, from the first load or a refresh, which needs a
                    // new adapter and listeners; other pages extend the current list.
                    if (pageNum == 0) {
                        updateVideoData()
                    } else {
                        notifyChange()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("request", " request" + e.toString())
                    runOnUiThread { videoList.clear() }
                    updateVideoData()
                }
            }
        })
    }

    /**
     * Installs a new tag adapter for each tag response and then chains into the first video
     * request, so the tag strip is set before videos start loading.
     */
    @UiThread
    fun updateTagData() {
        val searchedTagAdapter = SearchedTagAdapter(context, activity, tagList)
        searchedTagRecyclerView.adapter = searchedTagAdapter
        videoList.clear()
        getSearchedVideo(0, 10)
    }

    /**
     * Runs for each page-0 response: replaces the video adapter, reattaches the refresh and scroll
     * listeners, sets up Facebook login and Firebase auth, and dismisses the loading dialog.
     */
    @UiThread
    fun updateVideoData() {
        val searchedVideoAdapter = SearchedVideoAdapter(context, activity, videoList)
        searchedVideoRecyclerView.adapter = searchedVideoAdapter

        // Clearing first leaves only the listener set next; a refresh empties the rows and asks
        // again for page 0, whose response comes back through this method.
        searchedVideoRecyclerView.setRefreshListener(null)
        searchedVideoRecyclerView.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                pageNum = 0
                videoList.clear()
                getSearchedVideo(0, 10)
            }
        })

        // Infinite scroll: each scroll event checks whether the last row is fully visible and, if
        // so, may request the next page.
        searchedVideoRecyclerView?.setOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val index = layoutManager.findLastCompletelyVisibleItemPosition()
                // itemCount here holds the last index, not the size; the check below needs at
                // least two rows, so a list of one row never pages.
                val itemCount = recyclerView.adapter?.itemCount?.minus(1)
                if (itemCount != null && itemCount > 0) {
                    // While a page loads, its loading dialog is showing, and further events that
                    // see the last item ask for nothing. Otherwise pageNum is bumped on an event
                    // that sees the last item, also when no request follows.
                    if (index == itemCount && loadingDialog?.isShowing != true) {
                        // With 10 rows loaded, last index 9 fully visible and maxPageNum 5,
                        // pageNum goes from 0 to 1 and page 1 is requested; once pageNum reaches
                        // 5, later bumps request nothing.
                        pageNum += 1
                        if (pageNum > 0 && pageNum < maxPageNum) {
                            getSearchedVideo(pageNum, 10)
                            // The loading dialog shown here blocks input and, through the
                            // isShowing check above, stops further page requests until
                            // notifyChange dismisses it.
                            if (loadingDialog != null && !activity.isFinishing) {
                                loadingDialog!!.dismiss()
                            }
                            loadingDialog = LoadingActivity(context)
                            loadingDialog!!.setCancelable(false)
                            loadingDialog!!.show()
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // Repeated on each page-0 response, which recreates the Facebook callback manager and
        // registers the login button callback again.
        facebookInit()
        auth = FirebaseAuth.getInstance()

        if(!isFinishing && loadingDialog != null){
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Runs on the UI thread for pages after 0: redraws the whole list from videoList and dismisses
     * the paging loading dialog while the activity is not finishing.
     */
    @UiThread
    fun notifyChange() {
        if (searchedVideoRecyclerView != null && searchedVideoRecyclerView.adapter != null) {
            searchedVideoRecyclerView.adapter.notifyDataSetChanged()
            if(!isFinishing && loadingDialog != null){
                loadingDialog!!.dismiss()
            }
        }
    }

    /**
     * Asks Facebook for the email and public_profile read permissions and routes a successful
     * login to facebookGraphInit; a cancel does nothing and errors are only printed.
     */
    fun facebookInit() {
        callbackManager = CallbackManager.Factory.create()
        val permission = ArrayList<String>()
        permission.add("email")
        permission.add("public_profile")
        if (activity != null) {
            facebookLoginButton.setReadPermissions(permission)
            facebookLoginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    facebookGraphInit(result.accessToken)
                }

                override fun onCancel() {
                }

                override fun onError(error: FacebookException) {
                    error.printStackTrace()
                }
            })
        }
    }

    /**
     * Turns a Facebook access token into a Firebase credential and signs in; on success the
     * Firebase user id, not a Facebook id, becomes the account sent to the server, together with
     * the Facebook type and the display name. A failure is only logged.
     */
    fun facebookGraphInit(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(activity, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d("loginFacebook", "signInWithCredential:success")
                        val user = auth.currentUser
                        snsUserId = user?.uid
                        snsNickname = user?.displayName
                        snsType = SNS_MODE_FACEBOOK
                        snsEmail = user?.email
                        Log.d("loginSuccess", "email: $snsEmail" + "\n nick : $snsNickname"+" googleUserImagePath : "+ snsUserImagePath + "  "+ snsType + " UserId : " + snsUserId)
                        checkTokenWithUserId("$snsUserId", "$snsType", "$snsNickname")
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w("loginFacebook2", "signInWithCredential:failure", task.exception)
                    }
                }
            })
    }

    /**
     * Looks up the server account for a Firebase user id and login type. A response with paid and
     * token fields logs the user in; a response that fails to parse, such as one without them, is
     * taken to mean the account does not exist and leads to joinNewUser.
     */
    @Background
    fun checkTokenWithUserId(userId: String, loginType: String, snsNickName: String) {
        var requestParam = HashMap<String, Any>()
        requestParam.put("account", userId)
        requestParam.put("type", loginType)
        var call = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TOKEN, requestParam)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                if (!activity.isFinishing) {
                    showRetryCheckTokenDialog(userId, loginType, snsNickName, 0)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")
                    // Paid status and its expiry are stored before the token; for a Purchased user
                    // the server timestamp is reformatted for display, and for any other status
                    // the stored expiry becomes an empty string.
                    val paidState = json.getString("paid")
                    val userPaidPref = activity.getSharedPreferences("paid", 0)
                    with(userPaidPref.edit()) {
                        putString("preferPaid", paidState)
                        apply()
                    }
                    UserInfo.mPaidStatus = paidState

                    if (UserInfo.mPaidStatus.equals("Purchased")) {
                        val userPaidExpirePref = json.getString("paidExpire")
                        val locale = resources.configuration.locale
                        // The input pattern has no time zone, so the timestamp is read in the
                        // device's default zone and then formatted in the same zone as month, day
                        // and year in the device locale.
                        val pref = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(userPaidExpirePref)
                        val result = SimpleDateFormat("MMM dd, yyyy", locale)
                        result.timeZone = TimeZone.getDefault()
                        val paidExpire = result.format(pref).toString()
                        Log.d("expireDate", paidExpire.toString() + "locale : " + locale)

                        val userPaidExpirePref2 = activity.getSharedPreferences("paidExpire", 0)
                        with(userPaidExpirePref2.edit()) {
                            putString("preferPaidExpire", paidExpire)
                            apply()
                        }
                        UserInfo.mPaidExpireDate = paidExpire
                    } else {
                        val userPaidExpirePref = activity.getSharedPreferences("paidExpire", 0)
                        with(userPaidExpirePref.edit()) {
                            putString("preferPaidExpire", "")
                            apply()
                        }
                        UserInfo.mPaidExpireDate = ""
                    }

                    // Each value is written to its own preferences file with apply, which saves in
                    // the background, and mirrored into UserInfo, which other code reads directly.
                    val myToken = json.getString("token")
                    val userPref = activity.getSharedPreferences("token", 0)
                    with(userPref.edit()) {
                        putString("preferToken", myToken)
                        apply()
                    }
                    UserInfo.mToken = myToken

                    val userTypePref = activity.getSharedPreferences("userType", 0)
                    with(userTypePref.edit()) {
                        putString("preferUserType", loginType)
                        apply()
                    }
                    UserInfo.mUserSnsType = loginType

                    val userNickPref = activity.getSharedPreferences("userNick", 0)
                    with(userNickPref.edit()) {
                        putString("preferUserNick", snsNickName)
                        apply()
                    }
                    UserInfo.mNickname = snsNickName

                    val userIdPref = activity.getSharedPreferences("userID", 0)
                    with(userIdPref.edit()) {
                        putString("preferUserId", userId)
                        apply()
                    }
                    UserInfo.mUserId = userId
                    // Reached only after every value above was stored; it posts the login
                    // broadcast and the push key registration to the UI thread.
                    changeUserState(true)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    joinNewUser(userId, loginType, snsNickName)
                    Log.d("request", " request" + e.toString())
                } catch (e: ParseException) {
                    e.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Asks the server for a new token by patching with the stored one, on the path where a video
     * permission reply could not be parsed. On success it stores the same fields as
     * checkTokenWithUserId and repeats the permission check for the same video and row.
     */
    @Background
    fun refreshTokenWithUserId(
        userId: String,
        loginType: String,
        snsNickName: String,
        videoId: String,
        itemList: ArrayList<ObjectVideo>,
        position: Int,
        myFragment: SearchedTagActivity
    ) {
        var requestParam = HashMap<String, Any>()
        requestParam.put("account", userId)
        requestParam.put("type", loginType)
        val mToken = activity.getSharedPreferences("token", 0).getString("preferToken", "")
        UserInfo.mToken = mToken
        var call = ServerApiManagerClass.patchUserToken(ServerApiManagerClass.ServerApi.TOKEN,requestParam,UserInfo.mToken)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                loadingDialog?.dismiss()
                // A network failure skips the token step and offers a retry of the permission
                // check itself.
                if (!activity.isFinishing) {
                    retryCheckVideoPermission(videoId, itemList, position, myFragment)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")
                    val paidState = json.getString("paid")
                    val userPaidPref = activity.getSharedPreferences("paid", 0)
                    with(userPaidPref.edit()) {
                        putString("preferPaid", paidState)
                        apply()
                    }
                    UserInfo.mPaidStatus = paidState

                    if (UserInfo.mPaidStatus.equals("Purchased")) {
                        val userPaidExpirePref = json.getString("paidExpire")
                        val locale = resources.configuration.locale
                        val pref = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(userPaidExpirePref)
                        val result = SimpleDateFormat("MMM dd, yyyy", locale)
                        result.timeZone = TimeZone.getDefault()
                        val paidExpire = result.format(pref).toString()
                        Log.d("expireDate", paidExpire.toString() + "locale : " + locale)
                        val userPaidExpirePref2 = activity.getSharedPreferences("paidExpire", 0)
                        with(userPaidExpirePref2.edit()) {
                            putString("preferPaidExpire", paidExpire)
                            apply()
                        }
                        UserInfo.mPaidExpireDate = paidExpire
                    } else {
                        val userPaidExpirePref = activity.getSharedPreferences("paidExpire", 0)
                        with(userPaidExpirePref.edit()) {
                            putString("preferPaidExpire", "")
                            apply()
                        }
                        UserInfo.mPaidExpireDate = ""
                    }

                    val myToken = json.getString("token")
                    val userPref = activity.getSharedPreferences("token", 0)
                    with(userPref.edit()) {
                        putString("preferToken", myToken)
                        apply()
                    }
                    UserInfo.mToken = myToken

                    val userTypePref = activity.getSharedPreferences("userType", 0)
                    with(userTypePref.edit()) {
                        putString("preferUserType", loginType)
                        apply()
                    }
                    UserInfo.mUserSnsType = loginType

                    val userNickPref = activity.getSharedPreferences("userNick", 0)
                    with(userNickPref.edit()) {
                        putString("preferUserNick", snsNickName)
                        apply()
                    }
                    UserInfo.mNickname = snsNickName

                    val userIdPref = activity.getSharedPreferences("userID", 0)
                    with(userIdPref.edit()) {
                        putString("preferUserId", userId)
                        apply()
                    }
                    UserInfo.mUserId = userId

                    // Set before the call below, so the flag is already true when the repeated
                    // check's response arrives.
                    tokenRefreshedForPermission = true
                    checkVideoPermission(videoId, itemList, position, myFragment)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    joinNewUser(userId, loginType, snsNickName)
                    Log.d("request", " request" + e.toString())
                    loadingDialog?.dismiss()
                } catch (e: ParseException) {
                    e.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Creates a server account for the id, nickname and login type. It is not a Background method,
     * but enqueue keeps the request off the calling thread. On success it stores token, type,
     * nickname and id, with no paid fields, logs a join analytics event and completes the login.
     */
    fun joinNewUser(userId: String, loginType: String, nickName: String) {
        var requestParam = HashMap<String, Any>()
        requestParam.put("account", userId)
        requestParam.put("nickname", nickName)
        requestParam.put("type", loginType)
        var call = ServerApiManagerClass.getRequestPostNoToken(ServerApiManagerClass.ServerApi.JOIN, requestParam)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            // A network failure offers to repeat the join itself through phase 1, not the token
            // lookup.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
                if (!activity.isFinishing) {
                    showRetryCheckTokenDialog(userId, loginType, nickName, 1)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")
                    val myToken = json.getString("token")

                    val userPref = activity.getSharedPreferences("token", 0)
                    with(userPref.edit()) {
                        putString("preferToken", myToken)
                        apply()
                    }
                    UserInfo.mToken = myToken

                    val userTypePref = activity.getSharedPreferences("userType", 0)
                    with(userTypePref.edit()) {
                        putString("preferUserType", loginType)
                        apply()
                    }
                    UserInfo.mUserSnsType = loginType

                    val userNickPref = activity.getSharedPreferences("userNick", 0)
                    with(userNickPref.edit()) {
                        putString("preferUserNick", nickName)
                        apply()
                    }
                    UserInfo.mNickname = nickName

                    val userIdPref = activity.getSharedPreferences("userID", 0)
                    with(userIdPref.edit()) {
                        putString("preferUserId", userId)
                        apply()
                    }
                    UserInfo.mUserId = userId

                    val bundle = Bundle()
                    bundle.putString("type", loginType)
                    firebaseAnalytics.logEvent("join", bundle)

                    changeUserState(true)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("request", " request" + e.toString())
                    loadingDialog?.dismiss()
                    if (!activity.isFinishing) {
                        showRetryCheckTokenDialog(userId, loginType, nickName, 1)
                    }
                }
            }
        })
    }

    /**
     * Finishes a login or logout on the UI thread. Login broadcasts success_login locally, tags
     * crash reports with the user, registers the device for push and closes the loading dialog;
     * logout signs out of Firebase and blanks the stored login values before broadcasting
     * success_logout. Either way the sign-in dialog closes.
     */
    @UiThread
    fun changeUserState(isLogin: Boolean) {
        Log.d("myToken", "token set: " + !UserInfo.mToken.isNullOrEmpty())
        if (isLogin) {
            val intent = Intent("success_login")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            // log the user to Crashlytics
            if (UserInfo.mUserId != null && UserInfo.mNickname != null && !UserInfo.mUserId.equals("") && !UserInfo.mNickname.equals("")) {
                logUser(UserInfo.mUserId!!, UserInfo.mNickname!!)
            }

            registUserPushKey()
            loadingDialog?.dismiss()
        } else {
            FirebaseAuth.getInstance().signOut();
            val userPaidPref = activity.getSharedPreferences("paid", 0)
            with(userPaidPref.edit()) {
                putString("preferPaid", "")
                apply()
            }
            UserInfo.mPaidStatus = ""

            val userPref = activity.getSharedPreferences("token", 0)
            with(userPref.edit()) {
                putString("preferToken", "")
                apply()
            }
            UserInfo.mToken = ""

            val userTypePref = activity.getSharedPreferences("userType", 0)
            with(userTypePref.edit()) {
                putString("preferUserType", "")
                apply()
            }
            UserInfo.mUserSnsType = ""

            val userNickPref = activity.getSharedPreferences("userNick", 0)
            with(userNickPref.edit()) {
                putString("preferUserNick", "")
                apply()
            }
            UserInfo.mNickname = ""

            val userIdPref = activity.getSharedPreferences("userID", 0)
            with(userIdPref.edit()) {
                putString("preferUserId", "")
                apply()
            }
            UserInfo.mUserId = ""

            val intent = Intent("success_logout")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        signInDialog?.dismiss()
    }

    /**
     * Runs off the UI thread and only sets the Crashlytics user fields attached to later crash
     * reports.
     */
    @Background
    fun logUser(userEmail: String, userNickname: String) {
        Crashlytics.setUserEmail(userEmail)
        Crashlytics.setUserName(userNickname)
    }

    /**
     * Sends this device's app version, model, Android id, OS version and FCM token to the personal
     * devices endpoint. The reply is closed unread and failures are only logged.
     */
    @Background
    fun registUserPushKey() {
        var versionName: String = ""
        var versionCode: String = ""
        var map = HashMap<String, Any>()
        var androidVersion: String? = Build.VERSION.RELEASE
        // If the package lookup fails, both version fields are sent as empty strings.
        try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            versionName = pInfo.versionName
            versionCode = pInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        map.put("app_ver", versionName) // keep the package version name like "1.0.0"
        map.put("app_ver_code", versionCode) // keep the version code ("1")
        map.put("device_model", Build.MODEL) // keep the device model like "SHV-E300S"
        map.put("device_type", "Android") // keep the string "Android" for android device
        map.put("device_uid", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)) // keep the androidId
        // RELEASE is used when set; only a null value falls back to the numeric SDK level.
        map.put("device_ver", androidVersion ?: Build.VERSION.SDK_INT) // keep the device version like "4.2.2"
        map.put("push_key", "${FirebaseInstanceId.getInstance().token}") // keep the following variable (what gcm/fcm return) here

        var call = ServerApiManagerClass.getRequestPost(ServerApiManagerClass.ServerApi.PERSONAL_DEVICES, map)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d("request", "success request")
                response.close()
            }
        })
    }

    /** Set when a token refresh repeats a permission check, so a failing check refreshes only once. */
    var tokenRefreshedForPermission = false

    /**
     * Asks the server whether the stored token may watch the given video. A reply with watch,
     * remainTrial and alreadyViewed goes to completeCheckPermission; a network failure offers a
     * retry of this check.
     */
    @Background
    fun checkVideoPermission(videoId: String, itemList: ArrayList<ObjectVideo>, position: Int, myFragment: SearchedTagActivity) {
        var mToken = activity.getSharedPreferences("token", 0).getString("preferToken", "")
        UserInfo.mToken = mToken
        val call = ServerApiManagerClass.checkVideoPermission(ServerApiManagerClass.ServerApi.VIDEO, UserInfo.mToken, videoId.toString())
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()
        client.newCall(call).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                if (!activity.isFinishing) {
                    retryCheckVideoPermission(videoId, itemList, position, myFragment)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body()!!.string())
                    val canWatch = json.getBoolean("watch")
                    val remainTrialCount = json.getInt("remainTrial")
                    val isAlreadyView = json.getBoolean("alreadyViewed")
                    // Cleared on any reply that parses, so a later unparseable reply may refresh
                    // the token again.
                    tokenRefreshedForPermission = false
                    completeCheckPermission(canWatch, remainTrialCount, isAlreadyView, videoId, itemList, position, myFragment)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // An unparseable permission response is taken as an expired token. It leads to
                    // a token refresh, which calls checkVideoPermission again on success. If that
                    // check fails too, the retry dialog is offered instead of another refresh.
                    if (tokenRefreshedForPermission) {
                        tokenRefreshedForPermission = false
                        loadingDialog?.dismiss()
                        retryCheckVideoPermission(videoId, itemList, position, myFragment)
                    } else {
                        refreshTokenWithUserId(UserInfo.mUserId, UserInfo.mUserSnsType, UserInfo.mNickname, videoId, itemList, position, myFragment)
                    }
                }
            }
        })
    }

    // error message
    @UiThread
    fun retryCheckVideoPermission(videoId: String, itemList: ArrayList<ObjectVideo>, position: Int, myFragment: SearchedTagActivity) {
        // Confirming repeats the permission check for the same video, row and activity, then
        // closes the dialog.
        SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg
                , DialogInterface.OnClickListener { dialog, which ->
            checkVideoPermission(videoId, itemList, position, myFragment)
            dialog.dismiss()
        }

        ).setCancelable(false).show()
    }

    /**
     * Replaces any open sign-in dialog with a new non-cancelable one holding three handlers:
     * Google, Facebook and close. Showing it logs a login_popup analytics event.
     */
    fun requestSigninDialog() {
        if (signInDialog != null && !activity.isFinishing) {
            signInDialog!!.dismiss()
        }
        signInDialog = SignInDialog(context)
        signInDialog?.let {
            it.setSigninDialog(context
                , View.OnClickListener { view ->
                    Log.d("snsLogin", "click google")
                    // google sign init
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build()
                    // The Google client is built on each click and requests an id token for the
                    // server client id; firebaseAuthWithGoogle needs that id token to build the
                    // Firebase credential.
                    mGoogleSignInClient = GoogleSignIn.getClient(context, gso)

                    val bundle = Bundle()
                    bundle.putString("type", "Google")
                    firebaseAnalytics.logEvent("login_button", bundle)
                    googleLogin()
                }
                , View.OnClickListener { view ->
                    Log.d("snsLogin", "click facebook")
                    val accessToken = AccessToken.getCurrentAccessToken()
                    // An existing unexpired Facebook token only shows a toast and does not log in
                    // to the server again; otherwise the login button starts Facebook login, whose
                    // result comes back through onActivityResult and the callback set in
                    // facebookInit.
                    val isLoggedIn = accessToken != null && !accessToken.isExpired
                    val bundle = Bundle()
                    bundle.putString("type", "Facebook")
                    firebaseAnalytics.logEvent("login_button", bundle)

                    if (!isLoggedIn) {
                        facebookLoginButton.performClick()
                    } else {
                        Toast.makeText(context, "Already LoggedIn", Toast.LENGTH_LONG).show()
                    }
                }
                , View.OnClickListener { view ->
                    signInDialog?.dismiss()
                }
            )

            it.setCancelable(false)
            it.show()
            //Log login_popup
            firebaseAnalytics.logEvent("login_popup", null)
        }
    }

    /**
     * Starts the Google account picker under RC_SIGN_IN; the result arrives in onActivityResult.
     * mGoogleSignInClient is set by the Google click handler just before this call.
     */
    fun googleLogin() {
        val signInIntent = mGoogleSignInClient?.getSignInIntent()
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }



    // completeCheckPermission
    @UiThread
    fun completeCheckPermission(canWatch: Boolean, remainTrialCount: Int,
                                isAlreadyView: Boolean, videoId: String,
                                itemList: ArrayList<ObjectVideo>, position: Int,
                                myFragment: SearchedTagActivity) {
        //유료 회원 영상 보기
        if (canWatch) {
            // Decision order: with watch allowed, a Purchased user or an already viewed video
            // plays at once; otherwise a positive remaining trial count asks for confirmation
            // first, and zero trials leads to payment. Without watch, payment is offered. For
            // example canWatch true, a free user, not viewed and remainTrial 2 shows the trial
            // dialog.
            if (UserInfo.mPaidStatus.equals("Purchased")) {
                // The player gets the row's video URL, focus subtitle, subtitle link, clip times,
                // focus times, id, bookmark state and stage read from itemList at position, with
                // focusVB read from videoList at the same position.
                PlayVideoWithSubtitleActivity_.intent(context)
                        .youtubeVideoId(itemList.get(position).videoUrl)
                        .focusKoreanSub(itemList.get(position).focusSub.koreanSub)
                        .focusVB(videoList.get(position).focusSub.getKoreanVB())
                        .subtitleLink(itemList.get(position).subTitleLink)
                        .startTime(itemList.get(position).startTime)
                        .endTime(itemList.get(position).endTime)
                        .focusStartTime(itemList.get(position).focusSub.vpos)
                        .focusEndTime(itemList.get(position).focusSub.vend)
                        .videoId(itemList.get(position).videoId)
                        .isBookmark(itemList.get(position).isBookmark)
                        .stageLevel(itemList.get(position).stage).start()
            } else if (isAlreadyView) {
                PlayVideoWithSubtitleActivity_.intent(context)
                        .youtubeVideoId(itemList.get(position).videoUrl)
                        .focusKoreanSub(itemList.get(position).focusSub.koreanSub)
                        .focusVB(videoList.get(position).focusSub.getKoreanVB())
                        .subtitleLink(itemList.get(position).subTitleLink)
                        .startTime(itemList.get(position).startTime)
                        .endTime(itemList.get(position).endTime)
                        .focusStartTime(itemList.get(position).focusSub.vpos)
                        .focusEndTime(itemList.get(position).focusSub.vend)
                        .videoId(itemList.get(position).videoId)
                        .isBookmark(itemList.get(position).isBookmark)
                        .stageLevel(itemList.get(position).stage).start()
            } else {
                // Using a trial is confirmed here first; the player opens from the dialog's first
                // button, and the second button only closes the dialog.
                if (remainTrialCount > 0) {
                    val onceVideoDialog = OnceVideoDialog(context)
                    onceVideoDialog.setDialog(context, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            PlayVideoWithSubtitleActivity_.intent(context)
                                    .youtubeVideoId(itemList.get(position).videoUrl)
                                    .focusKoreanSub(itemList.get(position).focusSub.koreanSub)
                                    .focusVB(videoList.get(position).focusSub.getKoreanVB())
                                    .subtitleLink(itemList.get(position).subTitleLink)
                                    .startTime(itemList.get(position).startTime)
                                    .endTime(itemList.get(position).endTime)
                                    .focusStartTime(itemList.get(position).focusSub.vpos)
                                    .focusEndTime(itemList.get(position).focusSub.vend)
                                    .videoId(itemList.get(position).videoId)
                                    .isBookmark(itemList.get(position).isBookmark)
                                    .stageLevel(itemList.get(position).stage).start()
                            onceVideoDialog.dismiss()
                        }
                    }, View.OnClickListener { v ->
                        onceVideoDialog.dismiss()
                    })
                    onceVideoDialog.setCancelable(false)
                    if (!activity.isFinishing()) {
                        onceVideoDialog.show()
                    }
                } else {
                    // With no trials left, the payment dialog's button closes the dialog, calls
                    // finishAllActivity on the payment manager and broadcasts need_purchase
                    // locally.
                    val goToPaymentDialog = GoToPaymentDialog(context)
                    goToPaymentDialog.setDialog(context, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            goToPaymentDialog.dismiss()
                            myFragment.paymentActivityManager.finishAllActivity()
                            val intent = Intent("need_purchase")
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        }
                    })
                    goToPaymentDialog.setCancelable(false)
                    goToPaymentDialog.show()
                }
            }
        } else {
            //구입이 필요해요 팝업
            val goToPaymentDialog = GoToPaymentDialog(context)
            // Same payment dialog as the no-trials case, here for videos the server does not allow
            // at all.
            goToPaymentDialog.setDialog(context, object : View.OnClickListener {
                override fun onClick(v: View) {
                    goToPaymentDialog.dismiss()
                    myFragment.paymentActivityManager.finishAllActivity()
                    val intent = Intent("need_purchase")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            })
            goToPaymentDialog.setCancelable(false)
            goToPaymentDialog.show()
        }
        // The loading dialog opened by the row click is closed after every branch, including those
        // that only open another dialog.
        if (myFragment.loadingDialog != null && !activity.isFinishing) {
            myFragment.loadingDialog!!.dismiss()
        }
    }

    /**
     * Routes sign-in results: RC_SIGN_IN goes to Google, every other request code to the Facebook
     * callback manager, and the superclass receives all results afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            // The loading dialog appears only for RESULT_OK, but the account is parsed in every
            // case; a cancelled sign-in throws ApiException and is only logged.
            if (resultCode == RESULT_OK) {
                //로딩 다이얼로그 불러오기
                showLoadingDialog()
            }
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                Log.w("changeUserState", "Google sign in failed", e)
            }

        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Replaces any loading dialog with a new non-cancelable one; the UiThread annotation lets it
     * be called from any thread.
     */
    @UiThread
    fun showLoadingDialog(){
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
        loadingDialog = LoadingActivity(context)
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.show()
    }

    /**
     * Stores the Google account's email, id token, photo URL and name, then signs in to Firebase
     * with the id token. On success the Firebase uid becomes the account id for the server lookup;
     * on failure the loading dialog from onActivityResult is closed.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d("loginsns", "firebaseAuthWithGoogle:" + acct.id!!)
        val userEmail = acct?.email
        snsUserKey = acct?.idToken
        snsUserImagePath = "${acct?.photoUrl}"
        snsNickname = acct?.displayName
        snsType = SNS_MODE_GOOGLE
        snsEmail = userEmail
        val credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null)
        auth.signInWithCredential(credential)
                .addOnCompleteListener(activity, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("loginsns2", "signInWithCredential:success")
                            val user = auth.currentUser
                            snsUserId = user?.uid
                            Log.d("loginSuccess", "email: $userEmail" + "\n nick : $snsNickname" + " googleUserImagePath : " + snsUserImagePath + "  " + snsType + " UserId : " + snsUserId)
                            checkTokenWithUserId("$snsUserId", "$snsType", "$snsNickname")
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("loginsns2", "signInWithCredential:failure", task.exception)
                            loadingDialog?.dismiss()
                        }
                    }
                })
    }

    /**
     * Multiplies by the screen density: 10dp at density 3.0 gives 30.0px. Callers truncate the
     * result with toInt.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The toolbar back arrow arrives as android.R.id.home. It sets isReturn in UseTimeManage
     * before finishing, so onPause skips checkStateEnd for this exit.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            UseTimeManage.getInstance().setIsReturn(true)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * checkStateStart runs on resume unless UseTimeManage's next flag is set; onPause sets that
     * flag back to false.
     */
    override fun onResume() {
        super.onResume()
        if (!UseTimeManage.getInstance().next) {
            UseTimeManage.getInstance().checkStateStart()
        }
    }

    /**
     * checkStateEnd is skipped while isReturn is set, as after the back arrow; next is reset to
     * false on every pause.
     */
    override fun onPause() {
        super.onPause()
        if (!UseTimeManage.getInstance().isReturn) {
            UseTimeManage.getInstance().checkStateEnd()
        }
        UseTimeManage.getInstance().next = false
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Adapter over the shared tagList. Each position reports itself as its view type, so
     * onCreateViewHolder can read the row index from viewType.
     */
    class SearchedTagAdapter(val context: Context, val activity: Activity, val tagList: ArrayList<ObjectTag>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = LayoutInflater.from(context).inflate(R.layout.items_searched_tag, parent, false)
            // The click listener is bound at creation and uses viewType as the index, which equals
            // the position; it opens the tag's contents screen with its title, link and id.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    SelectedTagContentsActivity_.intent(context)
                        .tagName(tagList.get(viewType).title)
                        .tagLink(tagList.get(viewType).link)
                        .tagId(tagList.get(viewType).id.toString()).start()
                }
            })
            return SearchedTagViewHolder(view)
        }

        override fun getItemCount(): Int {
            return tagList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as SearchedTagViewHolder
            holder.tagTitle.text = tagList.get(position).title
        }

        /**
         * Returning the position makes each row a distinct view type, so a holder is reused only
         * for the position it was created for.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        class SearchedTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tagTitle = itemView.findViewById(R.id.searched_tag_title) as TextView
        }
    }

    /**
     * Adapter over the shared videoList, which the activity appends to and notifies. As in the tag
     * adapter, each position is its own view type, so the stage bar built in onCreateViewHolder
     * belongs to one row.
     */
    class SearchedVideoAdapter(val context: Context, val activity: Activity, val videoList: ArrayList<ObjectVideo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = LayoutInflater.from(context).inflate(R.layout.items_content_selected_tag, parent, false)
            var searchVideoView = SearchedVideoViewHoler(view)


            // A plain view drawn as a filled bar at the bottom of progressStateLayout; its height
            // shows the row's stage.
            var currentProgressView = LinearLayout(context)
            var stateheight: Int = 0

            // Bar height by stage, set after layout: stage 0 gets 0, stage 1 a third, stage 2 two
            // thirds and any other value the full height. With a 90px layout that is 0, 30, 60 and
            // 90px.
            if (videoList.get(viewType).stage == 0) {
                if (!searchVideoView.updated) {
                    // The height is only known after layout, so the bar size is set in a one-shot
                    // global layout listener.
                    searchVideoView.progressStateLayout.getViewTreeObserver()
                            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    searchVideoView.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    stateheight = 0
                                    currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    currentProgressView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            stateheight).apply {
                                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    }
                                }
                            })
                    // A new holder starts with updated false, so the check above passes on
                    // creation; the flag records that the bar is in place.
                    searchVideoView.updated = true
                    searchVideoView.progressStateLayout.addView(currentProgressView)
                }
            } else if (videoList.get(viewType).stage == 1) {
                if (!searchVideoView.updated) {
                    searchVideoView.progressStateLayout.getViewTreeObserver()
                            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    searchVideoView.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    // Integer division: a 100px layout gives 33px.
                                    stateheight = searchVideoView.progressStateLayout.height / 3
                                    currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    currentProgressView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            stateheight).apply {
                                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    }
                                }
                            })
                    searchVideoView.updated = true
                    searchVideoView.progressStateLayout.addView(currentProgressView)
                }
            } else if (videoList.get(viewType).stage == 2) {
                if (!searchVideoView.updated) {
                    searchVideoView.progressStateLayout.getViewTreeObserver()
                            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    searchVideoView.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    // Divides before multiplying: 100px gives (100 / 3) * 2 = 66px
                                    // rather than 66.67.
                                    stateheight = (searchVideoView.progressStateLayout.height / 3) * 2
                                    currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    currentProgressView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            stateheight).apply {
                                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    }
                                }
                            })
                    searchVideoView.updated = true
                    searchVideoView.progressStateLayout.addView(currentProgressView)
                }
            } else {
                if (!searchVideoView.updated) {
                    searchVideoView.progressStateLayout.getViewTreeObserver()
                            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    searchVideoView.progressStateLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    stateheight = searchVideoView.progressStateLayout.height
                                    currentProgressView.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    currentProgressView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            stateheight).apply {
                                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    }
                                }
                            })
                }
                searchVideoView.updated = true
                searchVideoView.progressStateLayout.addView(currentProgressView)
            }
            return searchVideoView
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        /**
         * Binds a row: sets a click handler that checks login and permission, loads the thumbnail,
         * and fills the duration and both subtitles.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as SearchedVideoViewHoler
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d("clickEvent", "itemLayout Click"+ position.toString())

                    // Login is judged only by a non-empty stored token, re-read from preferences
                    // at click time.
                    val mToken = activity.getSharedPreferences("token", 0).getString("preferToken", "")
                    UserInfo.mToken = mToken
                    if (UserInfo.mToken != null && !UserInfo.mToken.equals("")) {
                        // With the payment version, the click shows a loading dialog on the
                        // activity and asks the server for permission; completeCheckPermission
                        // then decides to play, offer a trial or ask for payment. Without it, the
                        // video plays at once.
                        if(UserInfo.usePaymentVersion){
                            // The adapter's activity is cast to SearchedTagActivity, so this
                            // adapter works only inside this screen.
                            val myFragment = activity as SearchedTagActivity
                            if (myFragment.loadingDialog != null) {
                                myFragment.loadingDialog!!.dismiss()
                            }
                            myFragment.loadingDialog = LoadingActivity(context)
                            myFragment.loadingDialog!!.setCancelable(false)
                            myFragment.loadingDialog!!.show()

                            // The id is sent as text; itemList is the adapter's list, which is the
                            // same videoList object the activity holds.
                            var videoId = videoList.get(position).videoId.toString()
                            var itemList = videoList
                            myFragment.checkVideoPermission(videoId, itemList, position, myFragment)
                        }else{
                            PlayVideoWithSubtitleActivity_.intent(context)
                                    .youtubeVideoId(videoList.get(position).videoUrl)
                                    .focusKoreanSub(videoList.get(position).focusSub.koreanSub)
                                    .focusVB(videoList.get(position).focusSub.getKoreanVB())
                                    .subtitleLink(videoList.get(position).subTitleLink)
                                    .startTime(videoList.get(position).startTime)
                                    .endTime(videoList.get(position).endTime)
                                    .focusStartTime(videoList.get(position).focusSub.vpos)
                                    .focusEndTime(videoList.get(position).focusSub.vend)
                                    .videoId(videoList.get(position).videoId)
                                    .isBookmark(videoList.get(position).isBookmark)
                                    .stageLevel(videoList.get(position).stage).start()
                        }
                    } else {
                        // Without a token, the sign-in dialog opens only when the stored user id
                        // is the empty string; a null or non-empty id leads to nothing beyond the
                        // log line.
                        if (UserInfo.mUserId != null && UserInfo.mUserId.equals("")) {
                            var myFragment = activity as SearchedTagActivity
                            myFragment.requestSigninDialog()
                            if (myFragment.loadingDialog != null) {
                                myFragment.loadingDialog!!.dismiss()
                            }
                        }
                    }

                }
            })

            // The thumbnail is center-cropped by Glide, with a placeholder shown until it loads.
            val requestOptions = RequestOptions().transforms(CenterCrop())
            Glide.with(context)
                    .load(videoList.get(position).videoThumbUrl)
                    .apply(requestOptions)
                    .placeholder(R.drawable.default_feed_image)
                    .into(holder.coverImageView)
            // length is in seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5, shown as 2:05.
            var durationTime = String.format("%d:%02d", videoList.get(position).length / 60, videoList.get(position).length % 60)
            holder.durationTimeText.text = durationTime
            holder.tagContentKoreanSubTitle.text = videoList.get(position).focusSub.koreanSub
            holder.tagContentGlobalSubTitle.text = videoList.get(position).focusSub.globalSub
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * updated starts false on each new holder and is set once the stage bar is added.
         */
        class SearchedVideoViewHoler(itemView: View) : RecyclerView.ViewHolder(itemView) {
            public var updated = false
            public val coverImageView = itemView.findViewById(R.id.cover_imageview) as CustomBookmarkImage
            val tagContentKoreanSubTitle = itemView.findViewById(R.id.tag_content_korean_subtitle) as TextView
            val tagContentGlobalSubTitle = itemView.findViewById(R.id.tag_content_global_subtitle) as TextView
            val progressStateLayout = itemView.findViewById(R.id.progress_state_layout) as RelativeLayout
            public val durationTimeText = itemView.findViewById(R.id.item_duration) as TextView
        }
    }

    /**
     * Adds divHeight pixels to the left of every tag, the first one included.
     */
    inner class TagRecyclerViewDecoration(private val divHeight: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.left = divHeight
        }
    }

    /**
     * Adds divHeight pixels below every video row, the last one included.
     */
    inner class VideoRecyclerViewDecoration(private val divHeight: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.bottom = divHeight
        }
    }
}
