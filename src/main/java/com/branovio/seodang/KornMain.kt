/*
 * Runs the app's four-page main screen: a pager of content, tag, bookmark and setup pages driven
 * by a bottom bar of checkbox icons. On start it loads the cached session from preferences into
 * UserInfo. If a Firebase user is signed in and a user id is saved, it checks the token with the
 * server in the background; on a bad reply it falls back to a refresh call, and on success it
 * registers the device. If no Firebase user is signed in, it greys the bookmark tab. Local
 * broadcasts turn the bookmark tab on or off and jump to the setup page, and the billing callbacks
 * only log.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.branovio.seodang.Dialog.BiPopupDialog
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.NonSwipeableViewPager
import com.branovio.seodang.util.UseTimeManage
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById
import org.json.JSONException
import org.json.JSONObject

@EActivity(R.layout.korn_frame)
open class KornMain : AppCompatActivity(), BillingClientStateListener,
    PurchasesUpdatedListener {
    /**
     * Assigned in afterView and read only there, to look up the signed-in Firebase user.
     */
    private lateinit var auth: FirebaseAuth

    val TAG = "KornMain"

    /**
     * With an OK code and a non-null list, each purchase goes to handlePurchase. An OK code with a
     * null list falls through to the last branch and is only logged, as are cancels and other
     * codes.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
                Log.d("purchaseListener", purchase.toString())
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d("purchaseListener", "USER_CANCELED")
        } else {
            Log.d("purchaseListener", "${billingResult.responseCode}")
            // Handle any other error codes.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (purchases != null) {
                    for (purchase in purchases) {
                        Log.d("purchaseListener Code7", purchase.toString())
                    }
                }
            }

        }
    }

    /**
     * Branches on purchase state and only logs PURCHASED and PENDING; any other state is ignored,
     * and nothing is stored or sent.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.d("purchaseListener purcha", purchase.toString())
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.d("purchaseListener pen", purchase.toString())
        }
    }

    /**
     * Holds the pages from MainContainerAdapter; page indexes 0 to 3 match the four tab icons
     * below.
     */
    @ViewById(R.id.main_viewpager)
    lateinit var viewPager: NonSwipeableViewPager

    /**
     * Each tab icon is a CheckBox whose checked state marks the selected page; only
     * changeCurrentButtonBar sets it.
     */
    @ViewById(R.id.bottom_base_contents_icon)
    internal lateinit var iconContent: CheckBox

    @ViewById(R.id.bottom_base_tag_icon)
    internal lateinit var iconSearch: CheckBox

    @ViewById(R.id.bottom_base_bookmark_icon)
    internal lateinit var iconBookmark: CheckBox

    @ViewById(R.id.bottom_base_setup_icon)
    internal lateinit var iconSetup: CheckBox

    /**
     * Tap target for the bookmark tab; the logout and sign-in receivers switch whether it accepts
     * taps.
     */
    @ViewById(R.id.bottom_base_bookmark_layout)
    internal lateinit var bookmarkLayout: LinearLayout

    @ViewById(R.id.frame_logo_image)
    internal lateinit var mBiimage: ImageView

    /**
     * Fetched in afterView and used by every tab click to close the soft keyboard against the
     * pager's window token.
     */
    internal lateinit var imm: InputMethodManager

    /**
     * Both preference handles open the same reverseFeed file: the current flag is key reverseFeed,
     * and the value last applied to the pages is key previousReverseFeed.
     */
    var reverseFeedPrefs: SharedPreferences? = null
    var previousReverseFeedPrefs: SharedPreferences? = null
    var reverseFeedState: Boolean = false
    var previousReverseFeedState: Boolean = false

    /**
     * Null until afterView, so the ?. calls on it do nothing to the pages before then.
     */
    internal var adapter: MainContainerAdapter? = null
    /**
     * Shared by the adapter's count and the icon loop; adding a page also needs a getItem branch,
     * an icon and a click handler.
     */
    private val TOTAL_PAGES = 4
    var mNowState = 0

    /**
     * Runs changeCurrentButtonBar whenever the pager lands on a different page, whether from a tab
     * click or a receiver setting currentItem.
     */
    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            changeCurrentButtonBar(position)
        }
    }

    /**
     * Both point at this activity and are set first in onCreate; the network callbacks and
     * receivers reach preferences and the broadcast manager through them.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    /**
     * Loads both feed-order flags before super.onCreate, so they are in place before afterView
     * runs; changeCurrentButtonBar reads them again on each visit to page 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        context = this
        activity = this

        reverseFeedPrefs = getSharedPreferences("reverseFeed", Context.MODE_PRIVATE)
        reverseFeedState = reverseFeedPrefs?.getBoolean("reverseFeed", false)
            ?: throw NullPointerException()

        previousReverseFeedPrefs = getSharedPreferences("reverseFeed", Context.MODE_PRIVATE)
        previousReverseFeedState = previousReverseFeedPrefs?.getBoolean("previousReverseFeed", false)
            ?: throw NullPointerException()

        super.onCreate(savedInstanceState)
    }

    @AfterViews
    fun afterView() {
        // Initializes Firebase before FirebaseAuth and FirebaseInstanceId are used below.
        FirebaseApp.initializeApp(this)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // On API 23 and later, this assignment replaces any other system UI flags with only the
        // light status bar flag, which draws dark status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Five separate preference files hold one key each. A value never stored comes back as an
        // empty string, which the check below treats as no saved user.
        UserInfo.mPaidStatus = activity.getSharedPreferences("paid", Context.MODE_PRIVATE).getString("preferPaid", "")
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")
        UserInfo.mUserSnsType = activity.getSharedPreferences("userType", Context.MODE_PRIVATE).getString("preferUserType", "")
        UserInfo.mNickname = activity.getSharedPreferences("userNick", Context.MODE_PRIVATE).getString("preferUserNick","")
        UserInfo.mUserId = activity.getSharedPreferences("userID", Context.MODE_PRIVATE).getString("preferUserId", "")

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // A signed-in user with a saved id gets a background token check, using the Firebase uid
        // as the account. A signed-in user with no saved id gets neither the check nor the logout
        // handling.
        if (currentUser != null){
            if (UserInfo.mUserId != "") {
                checkTokenWithUserId(currentUser.uid, UserInfo.mUserSnsType, "${currentUser.displayName}")
            }
        } else{
            val intent = Intent("success_logout")
            // KornMain's own receivers are registered only in onResume, so the bookmark tab is
            // greyed here directly; the broadcast reaches the listeners registered elsewhere.
            mRequestLogoutReceiver.onReceive(context, intent)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        // The listener is added before currentItem is set, so every later page change reaches
        // changeCurrentButtonBar.
        adapter = MainContainerAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(onPageChangeListener)
        viewPager.currentItem = 0
        // Setting currentItem to the page already shown fires no onPageSelected, so the icons and
        // the page-0 feed-order check are run directly.
        changeCurrentButtonBar(0)

        // Passes page index 0 to UseTimeManage, the same index onClickContentLayout passes to
        // stateChange.
        UseTimeManage.getInstance().setState(0)
        // With four pages, a limit of 3 keeps every fragment alive, so switching tabs alone never
        // rebuilds one; only notifyDataSetChanged does, through POSITION_NONE.
        viewPager.offscreenPageLimit = 3

        Log.d("pushKey", "${FirebaseInstanceId.getInstance().token}")

        // Tapping the logo opens a BiPopupDialog on this activity.
        mBiimage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dialog = BiPopupDialog(this@KornMain)
                dialog.show()
            }
        })
    }

    /**
     * Sends the cached token, with account and type, to the TOKEN api; the reply arrives on an
     * OkHttp thread. On success it saves paid status, expiry, token, login type, nickname and user
     * id to both preferences and UserInfo, then calls registUserPushKey. A body that is not JSON,
     * or lacks one of the keys, goes to refreshTokenWithUserId instead.
     */
    @Background
    open fun checkTokenWithUserId(userId: String, loginType: String, snsNickName: String) {
        // Re-read from preferences at call time, so a token saved since afterView is the one sent.
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")

        val params = HashMap<String, Any>()
        params["account"] = userId
        params["type"] = loginType

        val request = ServerApiManagerClass.getRequestGetWithToken(ServerApiManagerClass.ServerApi.TOKEN, params, UserInfo.mToken)
        Log.d("myToken", "token : ****")
        // Each call builds its own client with 30-second read and write timeouts; the connect
        // timeout keeps the OkHttp default.
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("requestToken", "failed request " + e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {

                    val jsonObject = JSONObject(response.body()!!.string())

                    Log.d("requestToken", "success request")
                    // Fields are written in a fixed order: paid, expiry, token, type, nickname,
                    // then id. A missing key stops the run at that point, and the earlier fields
                    // stay saved. apply() writes to disk asynchronously, while UserInfo changes at
                    // once.
                    val preferPaid = jsonObject.getString("paid")
                    val preferPaidSet = activity.getSharedPreferences("paid", Context.MODE_PRIVATE)?.edit()
                    preferPaidSet?.putString("preferPaid", preferPaid)
                    preferPaidSet?.apply()
                    UserInfo.mPaidStatus = preferPaid

                    // Only the exact string Purchased keeps an expiry; any other status stores an
                    // empty expiry.
                    if (UserInfo.mPaidStatus.equals("Purchased")){
                        val paidExpire = jsonObject.getString("paidExpire")

                        val locale = this@KornMain.resources.configuration.locale
                        // The server value is parsed as yyyy-MM-dd'T'HH:mm:ss and rewritten as an
                        // abbreviated month name, a two-digit day and a four-digit year in the
                        // configuration locale. Both formats use the default time zone, so the
                        // stored day is the day sent.
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        val sdfEn = SimpleDateFormat("MMM dd, yyyy", locale)
                        sdfEn.timeZone = TimeZone.getDefault()
                        // A malformed expiry throws ParseException, caught below. When that happens,
                        // the token, nickname and id writes below are skipped.
                        val convertedDate = sdf.parse(paidExpire)
                        val convSdfEn = sdfEn.format(convertedDate)
                        Log.d("expireDate", "$convSdfEn" + "locale : " + locale)
                        val preferPaidExpireSet = activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()
                        preferPaidExpireSet?.putString("preferPaidExpire", convSdfEn)
                        preferPaidExpireSet?.apply()
                        UserInfo.mPaidExpireDate = convSdfEn
                    } else{
                        val preferPaidExpireSet = activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()
                        preferPaidExpireSet?.putString("preferPaidExpire", "")
                        preferPaidExpireSet?.apply()
                        UserInfo.mPaidExpireDate = ""
                    }

                    val preferToken = jsonObject.getString("token")
                    val tokenSet = activity.getSharedPreferences("token", Context.MODE_PRIVATE)?.edit()
                    tokenSet?.putString("preferToken", preferToken)
                    tokenSet?.apply()
                    UserInfo.mToken = preferToken

                    // The saved login type is the argument passed in, not a value from the
                    // response.
                    val preferUserType = loginType
                    val userTypeSet = activity.getSharedPreferences("userType", Context.MODE_PRIVATE)?.edit()
                    userTypeSet?.putString("preferUserType", preferUserType)
                    userTypeSet?.apply()
                    UserInfo.mUserSnsType = loginType

                    val preferUserNick = jsonObject.getString("nickname")
                    val userNickSet = activity.getSharedPreferences("userNick", Context.MODE_PRIVATE)?.edit()
                    userNickSet?.putString("preferUserNick",preferUserNick)
                    userNickSet?.apply()
                    UserInfo.mNickname = preferUserNick

                    // The saved account is the Firebase uid passed as userId, so later launches
                    // find a non-empty stored id and check again.
                    val userIDSet = activity.getSharedPreferences("userID", Context.MODE_PRIVATE)?.edit()
                    userIDSet?.putString("preferUserId", userId)
                    userIDSet?.apply()
                    UserInfo.mUserId = userId

                    // Device registration runs only after a complete successful check, never after
                    // a refresh.
                    registUserPushKey()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // The refresh takes the values now in UserInfo, which a partial run above may
                    // already have overwritten, rather than this call's arguments.
                    refreshTokenWithUserId(UserInfo.mUserId, UserInfo.mUserSnsType, UserInfo.mNickname)
                    Log.d("requestToken", " request " + e)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Follows the same flow as checkTokenWithUserId, but builds its request with patchUserToken.
     * The reply is saved the same way. A JSONException or ParseException is only logged, so there
     * is no further retry and no device registration.
     */
    @Background
    public open fun refreshTokenWithUserId(userId: String, loginType: String, snsNickName: String) {

        val params = HashMap<String, Any>()
        params["account"] = userId
        params["type"] = loginType
        // The token sent is whatever preferences hold when this runs.
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")

        val request = ServerApiManagerClass.patchUserToken(
            ServerApiManagerClass.ServerApi.TOKEN,
            params,
            UserInfo.mToken
        )
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request refresh", "failed request " + e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {

                    val jsonObject = JSONObject(response.body()!!.string())

                    Log.d("request refresh", "success request")
                    val preferPaid = jsonObject.getString("paid")
                    val preferPaidSet = activity.getSharedPreferences("paid", Context.MODE_PRIVATE)?.edit()
                    preferPaidSet?.putString("preferPaid", preferPaid)
                    preferPaidSet?.apply()
                    UserInfo.mPaidStatus = preferPaid

                    if (UserInfo.mPaidStatus.equals("Purchased")){
                        val paidExpire = jsonObject.getString("paidExpire")

                        val locale = this@KornMain.resources.configuration.locale
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        val sdfEn = SimpleDateFormat("MMM dd, yyyy", locale)
                        sdfEn.timeZone = TimeZone.getDefault()
                        // A malformed paidExpire throws here and skips the token, type, nickname
                        // and id writes that follow, as in the check method.
                        val convertedDate = sdf.parse(paidExpire)
                        val convSdfEn = sdfEn.format(convertedDate)
                        Log.d("expireDate", "$convSdfEn" + "locale : " + locale)
                        val preferPaidExpireSet = activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()
                        preferPaidExpireSet?.putString("preferPaidExpire", convSdfEn)
                        preferPaidExpireSet?.apply()
                        UserInfo.mPaidExpireDate = convSdfEn
                    } else{
                        val preferPaidExpireSet = activity.getSharedPreferences("paidExpire", Context.MODE_PRIVATE)?.edit()
                        preferPaidExpireSet?.putString("preferPaidExpire", "")
                        preferPaidExpireSet?.apply()
                        UserInfo.mPaidExpireDate = ""
                    }

                    val preferToken = jsonObject.getString("token")
                    val tokenSet = activity.getSharedPreferences("token", Context.MODE_PRIVATE)?.edit()
                    tokenSet?.putString("preferToken", preferToken)
                    tokenSet?.apply()
                    UserInfo.mToken = preferToken

                    val preferUserType = loginType
                    val userTypeSet = activity.getSharedPreferences("userType", Context.MODE_PRIVATE)?.edit()
                    userTypeSet?.putString("preferUserType", preferUserType)
                    userTypeSet?.apply()
                    UserInfo.mUserSnsType = loginType

                    val preferUserNick = jsonObject.getString("nickname")
                    val userNickSet = activity.getSharedPreferences("userNick", Context.MODE_PRIVATE)?.edit()
                    userNickSet?.putString("preferUserNick",preferUserNick)
                    userNickSet?.apply()
                    UserInfo.mNickname = preferUserNick

                    val userIDSet = activity.getSharedPreferences("userID", Context.MODE_PRIVATE)?.edit()
                    userIDSet?.putString("preferUserId", userId)
                    userIDSet?.apply()
                    UserInfo.mUserId = userId

                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("request refresh", " request " + e)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Posts the app version, device model, OS version, Android ID and FCM token to the
     * PERSONAL_DEVICES api. The response is only logged, and a failure is not retried.
     */
    @Background
    public open fun registUserPushKey(){
        var appVersion = ""
        var versionCode = ""
        // If the package lookup fails, app_ver and app_ver_code are sent as empty strings.
        try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            appVersion = packageInfo.versionName
            versionCode = packageInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val deviceVersion = Build.VERSION.RELEASE
        val params = HashMap<String, Any>()
        params["app_ver"] = appVersion
        params["app_ver_code"] = versionCode
        params["device_model"] = Build.MODEL
        params["device_type"] = "Android"
        params["device_uid"] = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Falls back to the numeric SDK level when RELEASE is null, so this entry can be a String
        // or an Int.
        params["device_ver"] = deviceVersion ?: Build.VERSION.SDK_INT
        // A null token becomes the literal text null through the string template.
        params["push_key"] = "${FirebaseInstanceId.getInstance().token}"

        val request = ServerApiManagerClass.getRequestPost(ServerApiManagerClass.ServerApi.PERSONAL_DEVICES, params)
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        val client = builder.build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("failed pushKey", "failed request : " + e)
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val jsonObject = JSONObject(response.body()!!.string())
                    Log.d("success pushKey", "Success request : " + jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("failed pushKey", "JSONException request : " + e)
                }
            }
        })
    }

    /**
     * Called on each page selection and once from afterView. It first rebuilds the pages where the
     * position calls for it, then leaves only the selected position's icon checked.
     */
    private fun changeCurrentButtonBar(position: Int) {

        when(position) {
            0 -> {
                // Both flags are read fresh from the same file on every visit to page 0.
                reverseFeedPrefs = getSharedPreferences("reverseFeed", Context.MODE_PRIVATE)
                reverseFeedState = reverseFeedPrefs?.getBoolean("reverseFeed", false) ?: throw NullPointerException()

                previousReverseFeedPrefs = getSharedPreferences("reverseFeed", Context.MODE_PRIVATE)
                previousReverseFeedState = previousReverseFeedPrefs?.getBoolean("previousReverseFeed", false) ?: throw NullPointerException()

                // Reload the pages when the feed order setting changed since the last visit
                if(reverseFeedState != previousReverseFeedState){
                    // Example: reverseFeed true and previousReverseFeed false differ, so true is
                    // saved as the previous value and every page is rebuilt. The next visit finds
                    // both true and rebuilds nothing.
                    previousReverseFeedPrefs?.edit()?.putBoolean("previousReverseFeed", reverseFeedState)?.apply()
                    adapter?.notifyDataSetChanged()
                }
            }
            // Visits to pages 2 and 3 rebuild every held page each time, since POSITION_NONE
            // recreates them all; page 1 never triggers a rebuild.
            2 -> {
                adapter?.notifyDataSetChanged()
            }
            3 -> {
                adapter?.notifyDataSetChanged()
            }
        }
        // Example: position 2 leaves iconBookmark checked and clears the other three icons.
        for (pos in 0 until TOTAL_PAGES) {
            val isCurrent = pos == position
            mNowState = pos

            when(pos) {
                0 -> {
                    iconContent.isChecked = isCurrent
                }
                1 -> {
                    iconSearch.isChecked = isCurrent
                }
                2 -> {
                    iconBookmark.isChecked = isCurrent
                }
                3 -> {
                    iconSetup.isChecked = isCurrent
                }
            }
        }
    }

    /**
     * Each tab handler moves the pager, which runs changeCurrentButtonBar through onPageSelected
     * when the page changes. It then passes the same index to UseTimeManage.stateChange and hides
     * the keyboard.
     */
    @Click(R.id.bottom_base_contents_layout)
    fun onClickContentLayout() {
        viewPager.currentItem = 0
        UseTimeManage.getInstance().stateChange(0)
        imm.hideSoftInputFromWindow(viewPager.windowToken, 0)
    }

    @Click(R.id.bottom_base_tag_layout)
    fun onClickSearchLayout() {
        viewPager.currentItem = 1
        UseTimeManage.getInstance().stateChange(1)
        imm.hideSoftInputFromWindow(viewPager.windowToken, 0)
    }

    @Click(R.id.bottom_base_bookmark_layout)
    fun onClickBookmarkLayout() {
        viewPager.currentItem = 2
        UseTimeManage.getInstance().stateChange(2)
        imm.hideSoftInputFromWindow(viewPager.windowToken, 0)
    }

    @Click(R.id.bottom_base_setup_layout)
    fun onClickSetupLayout() {
        viewPager.currentItem = 3
        UseTimeManage.getInstance().stateChange(3)
        imm.hideSoftInputFromWindow(viewPager.windowToken, 0)
    }

    /**
     * Greys the bookmark icon to 0.4 alpha and stops taps on its layout; afterView also calls it
     * directly when no Firebase user is signed in.
     */
    private val mRequestLogoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bookmarkLayout.isClickable = false
            iconBookmark.alpha = 0.4f
        }
    }

    /**
     * Reverses the logout state: bookmark taps are accepted again and the icon is fully opaque.
     */
    private val mSuccessSigninReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bookmarkLayout.isClickable = true
            iconBookmark.alpha = 1f
        }
    }

    /**
     * Jumps to page 3, the setup page from getItem; onPageSelected then updates the icons.
     */
    private val mNeedPurchaseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewPager.currentItem = 3
        }
    }

    /**
     * Unregistering first keeps each receiver registered once, however often the activity resumes;
     * LocalBroadcastManager ignores removal of a receiver it does not hold.
     */
    override fun onResume() {
        super.onResume()
        // Fragment Broadcast 등록
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mRequestLogoutReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mSuccessSigninReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mNeedPurchaseReceiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(mRequestLogoutReceiver, IntentFilter("success_logout"))
        LocalBroadcastManager.getInstance(context).registerReceiver(mSuccessSigninReceiver, IntentFilter("success_login"))
        LocalBroadcastManager.getInstance(context).registerReceiver(mNeedPurchaseReceiver, IntentFilter("need_purchase"))

        // checkStateStart runs only when the return flag is not set, and the flag is cleared after
        // every resume.
        if(!UseTimeManage.getInstance().getIsReturn()){
            UseTimeManage.getInstance().checkStateStart()
        }
        UseTimeManage.getInstance().setIsReturn(false)
    }

    /**
     * need_purchase stays registered while paused and is removed only in onDestroy; the login and
     * logout receivers come off here.
     */
    override fun onPause() {
        super.onPause()
        // Fragment Broadcast 해제
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mRequestLogoutReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mSuccessSigninReceiver)
        // checkStateEnd is skipped when UseTimeManage.getNext() returns true.
        if(!UseTimeManage.getInstance().getNext()){
            UseTimeManage.getInstance().checkStateEnd()
        }
    }

    /**
     * Removes all three receivers; removing the two already taken off in onPause has no effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Fragment Broadcast 해제
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mRequestLogoutReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mSuccessSigninReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mNeedPurchaseReceiver)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    public override fun onBillingServiceDisconnected() {

    }

    public override fun onBillingSetupFinished(billingResult: BillingResult) {

    }

    /**
     * Keeps saved state by position and drops fragments it no longer holds. Because
     * getItemPosition always answers POSITION_NONE, each notifyDataSetChanged destroys every held
     * fragment and asks getItem for a new one; this is how the feed-order and tab refreshes take
     * effect.
     */
    inner class MainContainerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(
        fragmentManager
    ) {

        /**
         * Every call builds a new fragment; getCount keeps positions within 0..3.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return MainContentFragment_.builder().build()
                1 -> return MainTagFragment_.builder().build()
                2 -> return MainBookmarkFragment_.builder().build()
            }
            // Position 3 reaches this line and gets the setup page.
            return MainSetupFragment_.builder().build()
        }

        override fun getCount(): Int {
            return TOTAL_PAGES
        }

        override fun getItemPosition(`object`: Any): Int {

            return POSITION_NONE
        }
    }
}
