/*
 * Shows the home feed and drives sign-in from it. Feed pages are fetched off the main thread,
 * parsed into FeedItem rows and appended on the UI thread to feedItems, the list FeedAdapter
 * shares, while MoreScrollListener uses isLoading, pageNum and maxPageNum to ask for the next
 * page. A signed-out card tap sends a "request_signin" local broadcast, which is listened for only
 * while the fragment is resumed. A Google or Facebook result becomes a Firebase credential. The
 * Firebase uid is then traded with the server for a token, joining as a new account when that
 * answer does not parse, and changeUserState(true) announces the login and registers the device
 * for push.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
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
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.json.JSONException
import org.json.JSONObject

/**
 * 컨텐츠 종류.
 */
const val FEED_MAIN_TYPE_TOP = 0
const val FEED_MAIN_TYPE_TAG = 1
const val FEED_MAIN_TYPE_QUIZ = 2
const val FEED_MAIN_TYPE_ITEM = 3
/**
 * The adapter gives this spacer to every row type it does not match, not just to 999.
 */
const val FEED_MAIN_TYPE_SPACE = 999

/**
 * Page 0 of the main screen, the home feed: the rows the server sends by FEED_MAIN_TYPE_* (the
 * big-card carousel, tag rows of small cards, the daily quiz, one clip, a spacer), the next page
 * when the last row shows, and the sign-in dialog a signed-out card tap asks for.
 */
@EFragment(R.layout.seodang_contents_main)
open class MainContentFragment : Fragment() {
    /**
     * Injected by AndroidAnnotations before afterView runs, so nothing may touch it earlier.
     */
    @ViewById(R.id.main_content_recyclerview)
    internal lateinit var feedRecyclerView: RecyclerView
    @ViewById(R.id.facebook_login)
    internal lateinit var facebookLoginButton: LoginButton

    /**
     * Set in afterView; the background and UI-thread methods below read both, so they need
     * afterView to have run first.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var auth: FirebaseAuth

    /**
     * The same list object is handed to FeedAdapter, so rows appended here in updateFeed are what
     * the adapter shows once notified.
     */
    var feedItems = ArrayList<FeedItem>()
    val onePageItemCount = 10
    /**
     * Zero-based index of the last page asked for; MoreScrollListener increments it before each
     * further load.
     */
    var pageNum = 0
    /**
     * The server's totalPages; further pages load only while maxPageNum - 1 > pageNum, so with 3
     * pages the loads are pages 0, 1 and 2 and then stop.
     */
    var maxPageNum = 0
    /**
     * True from the moment a further page is asked for until it is added or the request fails; it
     * keeps scroll events from asking for the same page twice.
     */
    var isLoading = false
    // every running carousel timer, cancelled when the page goes
    var timerList = ArrayList<Timer>()

    var signInDialog: SignInDialog? = null
    var loadingDialog: LoadingActivity? = null
    var isPerformClickGoogle = false
    var isPerformClickFacebook = false
    var isPerformClickFLogout = false
    var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Receives the Facebook login button's activity results, passed on from onActivityResult.
     */
    var callbackManager = CallbackManager.Factory.create()
    var accessToken: AccessToken? = null
    var accessTokenTracker: AccessTokenTracker? = null
    /**
     * Holds the Google ID token and photo URL of the last Google sign-in.
     */
    var snsUserKey: String? = null
    var snsUserImagePath: String? = null
    private val signInRequestReceiver = SignInRequestReceiver(this)
    /**
     * Request code that tells the Google sign-in result apart in onActivityResult.
     */
    val RC_SIGN_IN = 999

    /**
     * Runs once the injected views are bound; it fills the context fields every other method
     * relies on and starts the first feed page.
     */
    @AfterViews
    fun afterView() {
        // Throws if the fragment is not attached at this point.
        context = getContext()!!
        activity = getActivity()!!
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        auth = FirebaseAuth.getInstance()

        // The sign-in dialog clicks this hidden button; its result comes back to onActivityResult.
        facebookLoginButton.setReadPermissions(Arrays.asList("email", "public_profile"))
        facebookLoginButton.setFragment(this)
        facebookLoginButton.registerCallback(callbackManager, MainContentFacebookLoginCallback(this))

        feedRecyclerView.layoutManager = LinearLayoutManager(activity)
        feedRecyclerView.addOnScrollListener(MoreScrollListener(this))

        // Clears any earlier rows and page so the feed restarts from page 0 with a fresh list.
        feedItems.clear()
        pageNum = 0
        getContentFeed(0, onePageItemCount)
    }

    override fun onResume() {
        super.onResume()
        // Registering only between onResume and onPause means sign-in requests broadcast while
        // this page is not in front are not received here.
        LocalBroadcastManager.getInstance(context).registerReceiver(signInRequestReceiver, IntentFilter("request_signin"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(signInRequestReceiver)
        super.onPause()
    }

    override fun onDestroyView() {
        // Stops every carousel timer so none keeps scrolling a view that no longer exists.
        for (item in timerList) item.cancel()
        timerList.clear()
        super.onDestroyView()
    }

    @Background
    fun getContentFeed(page: Int, size: Int) {
        val paramsHashMap = HashMap<String, Any>()
        paramsHashMap["page"] = page.toString()
        paramsHashMap["size"] = size.toString()

        // The feed order setting that KornMain watches: newest clips first.
        val reverseFeed = activity.getSharedPreferences("reverseFeed", Context.MODE_PRIVATE).getBoolean("reverseFeed", false)
        // The stored token is read again for each page, so a login or logout between pages changes
        // which token the next request carries.
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")
        // FEED_DATE when the setting is on, FEED otherwise; both take the same page and size
        // parameters.
        val request = ServerApiManagerClass.getRequestGetWithToken(if (reverseFeed) ServerApiManagerClass.ServerApi.FEED_DATE else ServerApiManagerClass.ServerApi.FEED, paramsHashMap, UserInfo.mToken)
        val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Clearing the flag lets a later scroll ask again; nothing is retried here.
                isLoading = false
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    // A response missing "page", "_embedded" or "feeds", or any field FeedItem
                    // reads, throws JSONException and lands in the catch below, so a bad page adds
                    // no rows at all.
                    maxPageNum = responseJson.getJSONObject("page").getInt("totalPages")
                    val feedArray = responseJson.getJSONObject("_embedded").getJSONArray("feeds")
                    val pageItems = ArrayList<FeedItem>()
                    for (i in 0 until feedArray.length()) pageItems.add(FeedItem(feedArray.getJSONObject(i)))
                    updateFeed(pageItems)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    isLoading = false
                }
            }
        })
    }

    @UiThread
    fun updateFeed(pageItems: ArrayList<FeedItem>) {
        // the page went while the request ran
        if (view == null) return
        feedItems.addAll(pageItems)
        if (feedRecyclerView.adapter == null) {
            // The first page creates the adapter over the shared list; later pages only notify it.
            feedRecyclerView.adapter = FeedAdapter(this, feedItems)
        } else {
            // The new rows sit at the end; with 10 rows shown and a page of 10, this inserts
            // positions 10 to 19.
            feedRecyclerView.adapter!!.notifyItemRangeInserted(feedItems.size - pageItems.size, pageItems.size)
        }
        isLoading = false
    }

    /** The daily quiz from its first sentence, with the extras clickNextQuiz hands on to the next. */
    fun startQuiz(quizList: ArrayList<ObjectVideo>) {
        // An empty user id means signed out; the broadcast asks for the sign-in dialog instead of
        // starting the quiz.
        if (UserInfo.mUserId == "") {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("request_signin"))
            return
        }
        // Starts at quiz position 0 with empty answer and timing lists for the quiz screen to
        // fill; an empty quizList throws here.
        QuizActivity_.intent(context).isQuiz(true).quizList(quizList).quizPosition(0)
            .focusKoreanSub(quizList[0].focusSub.koreanSub)
            .focusVB(quizList[0].focusSub.koreanVB)
            .quizUserAnswerList(ArrayList()).quizStartTimeList(ArrayList())
            .quizEndTimeList(ArrayList()).quizSubTitleIdList(ArrayList())
            .firstQuizStartDate(0)
            .start()
    }

    fun googleLogin() {
        // The result returns to onActivityResult under RC_SIGN_IN.
        startActivityForResult(mGoogleSignInClient?.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Google's result is handled here; the Facebook button's goes to its callback manager.
        if (requestCode == RC_SIGN_IN) {
            // The loading dialog shows only for RESULT_OK; a cancelled sign-in makes getResult
            // throw ApiException, which is only logged.
            if (resultCode == Activity.RESULT_OK) showLoadingDialog()
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                firebaseAuthWithGoogle(task.getResult(ApiException::class.java)!!)
            } catch (e: ApiException) {
                Log.w("changeUserState", "Google sign in failed", e)
            }
        } else {
            // Every other request code goes to the Facebook callback manager, which hands a login
            // to the button's registered callback.
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        snsUserKey = acct.idToken
        snsUserImagePath = acct.photoUrl.toString()
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // Binding the listener to the activity means it is removed when the activity stops before
        // sign-in completes.
        auth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                // The Firebase uid, not the Google account id, is the account sent to the server.
                checkTokenWithUserId(auth.currentUser?.uid.toString(), "Google", acct.displayName.toString())
            } else {
                Log.w("loginsns2", "signInWithCredential:failure", task.exception)
            }
        }
    }

    /**
     * The same path as Google's, from a Facebook access token: Firebase sign-in, then the server
     * token check with the Firebase uid and display name.
     */
    fun facebookGraphInit(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                val user = auth.currentUser
                checkTokenWithUserId(user?.uid.toString(), "Facebook", user?.displayName.toString())
            } else {
                Log.w("loginFacebook2", "signInWithCredential:failure", task.exception)
            }
        }
    }

    /**
     * Each value goes to its own preferences file under its own key; apply() writes
     * asynchronously.
     */
    private fun savePref(file: String, key: String, value: String) {
        activity.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * Asks the server for the account's token and paid status; any JSON error in the answer is
     * taken to mean the account is new and sends it to joinNewUser with the same arguments.
     */
    @Background
    fun checkTokenWithUserId(userId: String, loginType: String, snsNickName: String) {
        val paramsHashMap = HashMap<String, Any>()
        paramsHashMap["account"] = userId
        paramsHashMap["type"] = loginType
        val requestGet = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TOKEN, paramsHashMap)
        val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

        client.newCall(requestGet).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Dismissing here ends the wait the loading dialog began; the sign-in dialog stays
                // open.
                loadingDialog?.dismiss()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson = JSONObject(response.body()!!.string())
                    UserInfo.mPaidStatus = responseJson.getString("paid")
                    savePref("paid", "preferPaid", UserInfo.mPaidStatus)
                    // Only a "Purchased" user has an expiry date, shown in the user's locale.
                    UserInfo.mPaidExpireDate = ""
                    if (UserInfo.mPaidStatus.equals("Purchased")) {
                        // The server time has no zone, so it is read in the device's default zone
                        // and written back in that zone and the device locale, as "MMM dd, yyyy".
                        val apiParsingDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(responseJson.getString("paidExpire"))
                        val expireDateFormatToDevice = SimpleDateFormat("MMM dd, yyyy", activity.resources.configuration.locale)
                        expireDateFormatToDevice.timeZone = TimeZone.getDefault()
                        UserInfo.mPaidExpireDate = expireDateFormatToDevice.format(apiParsingDate)
                    }
                    // Saved even when empty, so a user who is no longer "Purchased" keeps no old
                    // expiry.
                    savePref("paidExpire", "preferPaidExpire", UserInfo.mPaidExpireDate)
                    UserInfo.mToken = responseJson.getString("token")
                    savePref("token", "preferToken", UserInfo.mToken)
                    // The session is stored before changeUserState(true) broadcasts the login, so
                    // listeners already see the new user.
                    saveUser(userId, loginType, snsNickName)
                    changeUserState(true)
                } catch (exception: JSONException) {
                    // an account the server does not know yet
                    joinNewUser(userId, loginType, snsNickName)
                } catch (exception: ParseException) {
                    exception.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Each value goes both to its preferences file and to UserInfo; logout calls this with empty
     * strings to blank all three.
     */
    private fun saveUser(userId: String, loginType: String, nickName: String) {
        savePref("userType", "preferUserType", loginType)
        UserInfo.mUserSnsType = loginType
        savePref("userNick", "preferUserNick", nickName)
        UserInfo.mNickname = nickName
        savePref("userID", "preferUserId", userId)
        UserInfo.mUserId = userId
    }

    /**
     * Registers the account with the server without a token and takes the token it returns, then
     * follows the same save-and-announce steps as a known account, plus a "join" analytics event
     * tagged with the login type.
     */
    fun joinNewUser(userId: String, loginType: String, nickName: String) {
        val paramsHashMap = HashMap<String, Any>()
        paramsHashMap["account"] = userId
        paramsHashMap["nickname"] = nickName
        paramsHashMap["type"] = loginType
        val request = ServerApiManagerClass.getRequestPostNoToken(ServerApiManagerClass.ServerApi.JOIN, paramsHashMap)
        val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                loadingDialog?.dismiss()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    UserInfo.mToken = JSONObject(response.body()!!.string()).getString("token")
                    savePref("token", "preferToken", UserInfo.mToken)
                    saveUser(userId, loginType, nickName)
                    val bundle = Bundle()
                    bundle.putString("type", loginType)
                    firebaseAnalytics.logEvent("join", bundle)
                    changeUserState(true)
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Runs on the UI thread because the network callbacks that call it do not.
     */
    @UiThread
    fun changeUserState(isLogin: Boolean) {
        if (isLogin) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("success_login"))
            // Passes the user id and nickname to Crashlytics only when both are set.
            if (UserInfo.mUserId != "" && UserInfo.mNickname != "") logUser(UserInfo.mUserId, UserInfo.mNickname)
            // Each login, new or returning, registers this device again.
            registUserPushKey()
            loadingDialog?.dismiss()
        } else {
            // Logout signs out of Firebase and blanks the stored session, in preferences and UserInfo.
            FirebaseAuth.getInstance().signOut()
            UserInfo.mPaidStatus = ""
            savePref("paid", "preferPaid", "")
            UserInfo.mToken = ""
            savePref("token", "preferToken", "")
            // Empty strings blank the user id, so startQuiz and card taps treat the user as signed
            // out.
            saveUser("", "", "")
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("success_logout"))
        }
        // Both branches close the sign-in dialog if one is open.
        signInDialog?.dismiss()
    }

    /**
     * The user id goes into the email field.
     */
    @Background
    fun logUser(userEmail: String, userNickname: String) {
        Crashlytics.setUserEmail(userEmail)
        Crashlytics.setUserName(userNickname)
    }

    /**
     * Sends the app version, device model, OS version, Android ID and Firebase push token to the
     * server; the reply goes to PushKeyRegistrationCallback.
     */
    @Background
    fun registUserPushKey() {
        val paramsHashMap = HashMap<String, Any>()
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        paramsHashMap["app_ver"] = packageInfo.versionName
        paramsHashMap["app_ver_code"] = packageInfo.versionCode.toString()
        paramsHashMap["device_model"] = Build.MODEL
        paramsHashMap["device_type"] = "Android"
        paramsHashMap["device_uid"] = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        paramsHashMap["device_ver"] = Build.VERSION.RELEASE
        paramsHashMap["push_key"] = FirebaseInstanceId.getInstance().token.toString()
        val request = ServerApiManagerClass.getRequestPost(ServerApiManagerClass.ServerApi.PERSONAL_DEVICES, paramsHashMap)
        val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()
        client.newCall(request).enqueue(PushKeyRegistrationCallback())
    }

    @UiThread
    fun showLoadingDialog() {
        // Closes an earlier dialog first so only the newest is on screen; it cannot be cancelled
        // by the user and stays until a sign-in step dismisses it.
        if (loadingDialog != null && !activity.isFinishing) loadingDialog?.dismiss()
        loadingDialog = LoadingActivity(context)
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    /** One feed row as the server sends it: its FEED_MAIN_TYPE_* type, its title and its clips. */
    class FeedItem(obj: JSONObject) {
        val type = obj.getInt("type")
        val title: String = obj.getString("title")
        val videoList = ArrayList<ObjectVideo>()

        init {
            val videos = obj.getJSONArray("videos")
            for (i in 0 until videos.length()) videoList.add(ObjectVideo(videos.getJSONObject(i)))
        }
    }

    /**
     * Row adapter over the fragment's shared list; the view type of each row is its server type.
     */
    class FeedAdapter(val myFragment: MainContentFragment, val feedItems: ArrayList<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var bigItemTouched = false
        /**
         * Index of the carousel card the timer last scrolled to; reset to 0 at each start.
         */
        var bigItemScrollPosition = 0
        var timer: Timer? = null
        /**
         * Does nothing; startBigItemTimer replaces it before anything is scheduled.
         */
        var timerTask: TimerTask = object : TimerTask() {
            override fun run() {}
        }

        override fun getItemCount(): Int {
            return feedItems.size
        }

        override fun getItemViewType(position: Int): Int {
            return feedItems[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            when (viewType) {
                // The carousel and the one-clip row share the big-card layout and horizontal list.
                FEED_MAIN_TYPE_TOP, FEED_MAIN_TYPE_ITEM -> {
                    val holder = BigContentViewHolder(inflater.inflate(R.layout.items_main_big, parent, false))
                    holder.bigContentRecyclerView.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                    // Only the carousel turns by itself; a touch holds it until the finger lifts.
                    if (viewType == FEED_MAIN_TYPE_TOP) holder.bigContentRecyclerView.addOnItemTouchListener(BigItemTouchListener(this, holder))
                    return holder
                }
                FEED_MAIN_TYPE_TAG -> {
                    val holder = TagContentViewHolder(inflater.inflate(R.layout.seodang_contents_main_small, parent, false))
                    holder.smallContentRecyclerView.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                    return holder
                }
                FEED_MAIN_TYPE_QUIZ -> return QuizViewHolder(inflater.inflate(R.layout.items_main_quiz, parent, false))
            }
            // FEED_MAIN_TYPE_SPACE: a 20dp gap
            val space = View(parent.context)
            // At density 3 this gives 60px.
            space.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (20 * parent.resources.displayMetrics.density).toInt())
            return object : RecyclerView.ViewHolder(space) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = feedItems[position]
            if (holder is BigContentViewHolder) {
                // A new card adapter is built on every bind, so a rebound row always shows its own
                // clips.
                val adapter = MainContentBigCardAdapter(myFragment.context, myFragment.activity)
                adapter.setList(item.videoList)
                holder.bigContentRecyclerView.adapter = adapter
                // Binding the carousel again restarts its timer from the first card.
                if (item.type == FEED_MAIN_TYPE_TOP) startBigItemTimer(holder)
            } else if (holder is TagContentViewHolder) {
                holder.title.text = item.title
                val adapter = MainContentSmallCardAdapter(myFragment.context, myFragment.activity)
                adapter.setList(item.videoList)
                holder.smallContentRecyclerView.adapter = adapter
            } else if (holder is QuizViewHolder) {
                holder.title.text = item.title
                holder.startButton.setOnClickListener { myFragment.startQuiz(item.videoList) }
            }
        }

        /**
         * Turns the carousel one card every 3.5 s, back to the first after the last, as
         * BigItemTouchListener restarts it after a touch; only one carousel timer runs.
         */
        private fun startBigItemTimer(holder: BigContentViewHolder) {
            // Cancelling the fragment's timers first leaves one carousel timer running, even when
            // the carousel is bound again.
            for (item in myFragment.timerList) item.cancel()
            myFragment.timerList.clear()
            bigItemScrollPosition = 0
            // The clip count comes from row 0; with one clip there is nothing to turn, so no timer
            // starts.
            if (feedItems[0].videoList.size > 1) {
                timerTask = object : TimerTask() {
                    override fun run() {
                        // The timer thread cannot move views, so each step is posted to the list's
                        // UI thread.
                        holder.bigContentRecyclerView.post {
                            // With 3 clips the position runs 0, 1, 2, 0, 1 and so on.
                            if (bigItemScrollPosition < feedItems[0].videoList.size - 1) bigItemScrollPosition++ else bigItemScrollPosition = 0
                            holder.bigContentRecyclerView.smoothScrollToPosition(bigItemScrollPosition)
                        }
                    }
                }
                timer = Timer()
                myFragment.timerList.add(timer!!)
                // The first turn comes 3.5 s after binding, then one every 3.5 s.
                timer?.schedule(timerTask, 3500, 3500)
            }
        }
    }

    class BigContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bigContentRecyclerView: RecyclerView = itemView.findViewById(R.id.big_content_recyclerview)
    }

    class TagContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.itemTitle)
        val smallContentRecyclerView: RecyclerView = itemView.findViewById(R.id.small_cardview)
    }

    class QuizViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.quiz_title)
        val startButton: Button = itemView.findViewById(R.id.quiz_start_button)
    }
}
