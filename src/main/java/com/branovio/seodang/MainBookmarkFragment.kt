/*
 * Shows two server-backed lists of ObjectVideo, bookmarks and watch history, in one layout, with
 * two buttons acting as tabs that switch which list is visible. Each onResume shows a loading
 * dialog, resets paging and the lists, and requests the first bookmark page; every parsed bookmark
 * reply then requests history, so both lists load together. A reply fills its list on the UI
 * thread, then either notifies the adapter already in place (notifyChange, when isMoreListener is
 * set) or rebuilds the visible tab (changeView), and either path dismisses the loading dialog.
 * Tapping a row starts the player directly, or, in the payment version, runs checkVideoPermission,
 * then completeCheckPermission, which plays, offers a one-time trial or shows a payment dialog;
 * refreshTokenWithUserId stores a new token and retries the check when the permission reply cannot
 * be read. The public fields are shared state between these callbacks, the adapters and the scroll
 * listeners that receive the fragment.
 */
package com.branovio.seodang

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.branovio.seodang.Dialog.GoToPaymentDialog
import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.CustomBookmarkImage
import com.branovio.seodang.util.MyCustomLayoutManager
import com.branovio.seodang.util.SDAlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.malinskiy.superrecyclerview.SuperRecyclerView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

@EFragment(R.layout.seodang_bookmark)
open class MainBookmarkFragment : Fragment() {

    val TAG = "MainBookmarkFragment"

    /**
     * Set in onCreateView by casting the container, so this fragment can only be hosted directly
     * inside a ViewPager.
     */
    private lateinit var mPager: ViewPager

    /**
     * Both list views are looked up in onCreateView and stay null until then, so every use goes
     * through a safe call or a null check.
     */
    internal var bookmarkListRecyclerView: SuperRecyclerView? = null
    internal var historyListRecyclerView: SuperRecyclerView? = null
    /**
     * Set only in onCreateView, and only when both the fragment's context and activity are
     * present; every request, dialog and isFinishing check below reads these two, so none of them
     * may run before the view is created.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * These two buttons act as tabs; each click restyles both buttons and calls changeView with
     * the tab index.
     */
    internal var bookmarkButton: Button? = null
    internal var historyButton: Button? = null

    /**
     * Holds the builder of the most recent retry dialog; showRetryDialog and
     * retryCheckVideoPermission each replace it before showing a new one.
     */
    var sdAlertDialog: AlertDialog.Builder? = null

    /**
     * These lists back the adapters built in changeView, and every change to them is posted to the
     * UI thread. onResume swaps in new instances, so an adapter built earlier keeps the old list
     * until changeView builds a new adapter.
     */
    var bookmarkVideoList = ArrayList<ObjectVideo>()
    var historyVideoList = ArrayList<ObjectVideo>()

    /**
     * Cleared whenever a tab is rebuilt (changeView) or an adapter is refreshed (notifyChange);
     * objects that receive the fragment can read it.
     */
    var isLoading: Boolean = false

    // 한 페이지에 요청하는 아이템 수
    val onePageItemCount = 10
    /**
     * Derived from each reply as size * totalPages / onePageItemCount, with integer division: size
     * 10 and totalPages 4 give 4, and size 20 with totalPages 3 gives 6.
     */
    var historyMaxPageNum: Int = 0
    var bookmarkMaxPageNum: Int = 0
    /**
     * Bookmark page index passed to getBookmarkData; onResume and pull-to-refresh reset it to 0,
     * and a request for page 0 replaces the list instead of appending to it.
     */
    var pageNum = 0

    // paging
    var currentPage = 0
    /**
     * History page index passed to getHistoryData and reset to 0 by onResume and the history
     * pull-to-refresh; every bookmark reply requests history with this value.
     */
    var historyPageNum = 0

    //loading
    var loadingDialog: LoadingActivity? = null

    /**
     * While true, a history reply that arrives with the bookmark tab showing rebuilds that tab
     * once. Either that rebuild or any pull-to-refresh sets it false, and nothing here sets it
     * back to true, so onResume alone does not bring it back.
     */
    var isFirstRequest = true
    /**
     * When true, the next reply that parses updates the adapter already attached through
     * notifyChange instead of rebuilding the tab with changeView, and the flag is then cleared.
     */
    var isMoreListener = false
    /**
     * Index of a placeholder row (a video whose title is empty) in the bookmark or history list; 0
     * means there is none. notifyChange removes the row at this index and sets it back to 0.
     */
    var addBookmarkPostion = 0
    var addHistoryPostion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Only inflates and wires the views; the lists are filled later, when onResume calls
     * getBookmarkData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        lateinit var view: View

        // container 에 대한 ViewPager 형변환
        mPager = container as ViewPager

        // Inflated without a parent, so the root's layout parameters are applied only when the
        // pager attaches the returned view.
        view = inflater.inflate(R.layout.seodang_bookmark, null)

        // context and activity are assigned only when both are available. If either is missing,
        // the lateinit fields stay unset and any later method that reads them throws.
        if (getContext() != null) {
            if (getActivity() != null) {
                context = getContext()!!
                activity = getActivity()!!
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            }
        }

        // The tab buttons and the two lists share this one inflated layout; switching tabs only
        // changes which list is visible.
        bookmarkButton = view.findViewById(R.id.bookmark_button)
        historyButton = view.findViewById(R.id.history_button)

        bookmarkListRecyclerView = view.findViewById(R.id.bookmark_list_recyclerview)
        historyListRecyclerView = view.findViewById(R.id.history_list_recyclerview)

        // Bookmark tab: lights the left button, dims the right one and shows list 0.
        bookmarkButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                bookmarkButton?.setBackgroundResource(R.drawable.bookmark_left_item_round_on)
                historyButton?.setBackgroundResource(R.drawable.bookmark_right_item_round_off)

                bookmarkButton?.setTextColor(resources.getColor(android.R.color.white))
                historyButton?.setTextColor(resources.getColor(R.color.bookmark_tap_off_textcolor))
                // The field is set before the rebuild, so network replies that arrive later (they
                // read currentPage) rebuild or update the same tab.
                currentPage = 0
                // Skips the rebuild while the activity is closing; changeView also dismisses
                // dialogs, which needs a live window.
                if(!activity.isFinishing)
                    changeView(currentPage)
            }
        })

        // History tab: mirrors the bookmark handler, with the highlight on the right button and
        // index 1.
        historyButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                bookmarkButton?.setBackgroundResource(R.drawable.bookmark_left_item_round_off)
                historyButton?.setBackgroundResource(R.drawable.bookmark_right_item_round_on)

                bookmarkButton?.setTextColor(resources.getColor(R.color.bookmark_tap_off_textcolor))
                historyButton?.setTextColor(resources.getColor(android.R.color.white))

                // Index 1 makes later history replies go through the history branch of
                // getHistoryData, and bookmark replies rebuild this tab.
                currentPage = 1
                if(!activity.isFinishing)
                    changeView(currentPage)
            }
        })
        return view
    }

    // currentPage 에 따른 fragment 화면 전환
    /**
     * @param currentPage = 0 (북마크) 1(히스토리)
     */
    @UiThread
    open fun changeView(currentPage: Int) {
        // Rebuilds one tab from scratch each time: a new layout manager, a new adapter over the
        // list instance current at that moment, and new refresh and scroll listeners. The
        // parameter hides the field of the same name. It is called from the click handlers and
        // from network callbacks, and @UiThread moves those calls onto the main thread.
        Log.d("currentPage", "changeView :"+currentPage.toString())
        // 0 selects bookmarks and 1 selects history; any other value changes no view and only
        // dismisses the loading dialog below.
        when (currentPage) {
            0 -> {
                // A rebuilt list starts with no load in progress.
                isLoading = false
                // 북마크 recyclerview 인 경우
                bookmarkListRecyclerView?.setVisibility(View.VISIBLE)
                // INVISIBLE, not GONE, keeps the hidden list laid out while the other one shows.
                historyListRecyclerView?.setVisibility(View.INVISIBLE)

                // Both tab buttons are made clickable again every time a tab is built.
                bookmarkButton?.setClickable(true)
                historyButton?.setClickable(true)

                // Uses the MyCustomLayoutManager wrapper rather than the plain
                // LinearLayoutManager for this list.
                var layoutManager = MyCustomLayoutManager(context!!)
                // Rows stack top to bottom.
                layoutManager.orientation = LinearLayoutManager.VERTICAL

                //New xml과 상관없이 쓰는 Layoutmanager
                bookmarkListRecyclerView?.setLayoutManager(layoutManager)

                // 10 dp converted with the screen density: at density 2.0 this is 20.0 px, at 1.5
                // it is 15.0 px, and toInt() truncates any fraction.
                var dividerPx = convertDpToPx(context!!, 10f)
                // addItemDecoration appends, so only the first changeView call adds the
                // decoration to this list.
                if (bookmarkListRecyclerView?.recyclerView?.itemDecorationCount == 0)
                    // The decoration then puts dividerPx of space under every row of this list.
                    bookmarkListRecyclerView?.addItemDecoration(RecyclerViewDecoration(dividerPx.toInt()))

                // A new adapter on every call, built over whatever bookmarkVideoList refers to
                // now; this is how a list instance that onResume replaced reaches the screen.
                var bookmarkTagContentAdapter = TagContentAdapter(context!!, activity!!, bookmarkVideoList, this@MainBookmarkFragment)
                bookmarkListRecyclerView?.setAdapter(bookmarkTagContentAdapter)

                // Replaced on every rebuild. Pull-to-refresh reloads page 0, and because
                // isFirstRequest turns false, the history reply that follows the bookmark reply
                // leaves this tab alone.
                bookmarkListRecyclerView?.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        isFirstRequest = false
                        // The list is emptied at once; the page-0 reply clears it again before
                        // adding the new rows.
                        bookmarkVideoList.clear()
                        pageNum = 0
                        getBookmarkData(pageNum, onePageItemCount)
                        // Hides the load-more spinner so it does not show alongside the refresh
                        // indicator.
                        bookmarkListRecyclerView?.moreProgressView?.setVisibility(View.GONE)
                    }
                })
                // The listener receives the fragment itself, so it shares the paging fields above.
                bookmarkListRecyclerView?.setOnScrollListener(BookmarkScrollListener(this@MainBookmarkFragment))
                Log.d("clickfragment", "bookmark Frame")
            }

            1 -> {
                // The history branch mirrors the bookmark one, with the visible list and the list
                // instance swapped.
                isLoading = false
                // 히스토리 recyclerview 인 경우
                bookmarkListRecyclerView?.setVisibility(View.INVISIBLE)
                historyListRecyclerView?.setVisibility(View.VISIBLE)

                bookmarkButton?.setClickable(true)
                historyButton?.setClickable(true)

                var layoutManager = MyCustomLayoutManager(context!!)
                layoutManager.orientation = LinearLayoutManager.VERTICAL

                //New xml과 상관없이 쓰는 Layoutmanager
                historyListRecyclerView?.setLayoutManager(layoutManager)

                // Same 10 dp spacing; the decoration count check keeps repeated rebuilds from
                // stacking extra spacing.
                var dividerPx = convertDpToPx(context!!, 10f)
                if (historyListRecyclerView?.recyclerView?.itemDecorationCount == 0)
                    historyListRecyclerView?.addItemDecoration(RecyclerViewDecoration(dividerPx.toInt()))

                // As for bookmarks, a fresh adapter over the current historyVideoList instance.
                var historyTagContentAdapter = TagContentAdapter(context!!, activity!!, historyVideoList, this@MainBookmarkFragment)
                historyListRecyclerView?.setAdapter(historyTagContentAdapter)

                // With the history tab showing and isMoreListener false, the page-0 reply ends in
                // changeView, which installs a new adapter over the refilled list.
                historyListRecyclerView?.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        isFirstRequest = false
                        historyVideoList.clear()
                        historyPageNum = 0
                        getHistoryData(historyPageNum, onePageItemCount)
                        historyListRecyclerView?.moreProgressView?.setVisibility(View.GONE)
                    }
                })

                // Scroll listener for history, also given the fragment.
                historyListRecyclerView?.setOnScrollListener(HistoryScrollListener(this@MainBookmarkFragment))
                Log.d("clickfragment", "history Frame")
            }
            else -> {
            }
        }
        // changeView is the usual end of a load, so it dismisses the loading dialog shown by
        // onResume or by a row tap.
        if (loadingDialog != null&& !activity.isFinishing)
            loadingDialog!!.dismiss()
    }

    /**
     * Multiplies dp by the display density: 10 dp at density 3.0 gives 30 px.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        val r = context.getResources()
        val px = dp * r.getDisplayMetrics()!!.density
        return px
    }

    @Background
    open fun getHistoryData(page: Int, size: Int) {
        //prefer 접근하기
        var postUrlMap = HashMap<String, Any>()
        // page and size are put in the map as strings.
        postUrlMap.put("page", page.toString())
        postUrlMap.put("size", size.toString())
        UserInfo.mToken = activity!!.getSharedPreferences("token", Activity.MODE_PRIVATE).getString("preferToken", "")

        // The request is built from the PERSONAL_ACTIVITIES endpoint, the page map and the token.
        var request = ServerApiManagerClass.getRequestGetWithToken(ServerApiManagerClass.ServerApi.PERSONAL_ACTIVITIES,postUrlMap, UserInfo.mToken)
        // A new client with 30-second read and write timeouts is built for every call.
        var client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()
        client.newCall(request).enqueue(object : Callback {
            // Network failure: the retry dialog for phase 1 reloads history page 0, whichever page
            // failed.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("requesthistory", "failed request" + e.toString())

                showRetryDialog(1)
            }

            // Any reply that arrives, whatever its status code, is parsed here; a body that is not
            // the expected JSON lands in the catch below.
            override fun onResponse(call: Call, response: Response) {
                // Stays 0 unless the page block was read, which lets the catch tell an unreadable
                // reply from a page whose videos could not be read.
                var totalElements = 0
                try {
                    val responseData = JSONObject(response.body()!!.string())
                    Log.d("requesthistory", "success request" + responseData.toString())
                    var pageInfoData = responseData.getJSONObject("page")
                    totalElements = pageInfoData.getInt("totalElements")
                    // Same formula as for bookmarks; for example size 10 and totalPages 2 give 2.
                    historyMaxPageNum = pageInfoData.getInt("size") * pageInfoData.getInt("totalPages") / onePageItemCount

                    // An empty history clears the list, then either updates the adapter in place
                    // (load-more) or rebuilds the current tab.
                    if (pageInfoData.getInt("totalElements") == 0) {
                        // 히스토리에 데이터가 없는 경우
                        activity.runOnUiThread { historyVideoList.clear() }
                        if (isMoreListener && historyListRecyclerView != null) {
                            if(!activity.isFinishing)
                                notifyChange(historyListRecyclerView!!)
                            isMoreListener = false
                        } else {

                            Log.d("currentPage", "setChangeView : getHistoryData total 0")
                            if (!activity.isFinishing)
                                // Rebuilds whichever tab is current, so with the bookmark tab
                                // showing it is the bookmark list that is rebuilt.
                                changeView(currentPage)
                        }
                    } else {
                        // getRequest From _embeded videos
                        val videoData = responseData.getJSONObject("_embedded").getJSONArray("videos")
                        val pageVideos = ArrayList<ObjectVideo>()
                        for (i in 0 until videoData.length()) {
                            val videoDataObject = videoData.get(i) as JSONObject
                            pageVideos.add(ObjectVideo(videoDataObject))
                        }
                        // The list backs the adapter, so it changes on the UI thread, before the
                        // view update posted below: page 0 replaces it; later pages append to it.
                        activity.runOnUiThread {
                            if (page == 0) {
                                historyVideoList.clear()
                            }
                            historyVideoList.addAll(pageVideos)
                        }

                        // currentPage : 0 -> 현재 북마크
                        // currentPage : 1 -> 현재 히스토리
                        // changeview() 에서 history recyclerview 생성
                        if (currentPage == 0) {
                            if (isFirstRequest) {
                                // 첫 번째 리퀘스트는 currentPage = 0 인 북마크에서 실행
                                isFirstRequest = false
                                if(!activity.isFinishing)
                                    changeView(currentPage)
                            }
                        } else if (isMoreListener && historyListRecyclerView != null) {
                            // 더 보기 history list 에서 수행
                            notifyChange(historyListRecyclerView!!)
                            isMoreListener = false
                        } else {
                            if(!activity.isFinishing)
                                changeView(currentPage)
                        }
                    }
                } catch (jsone: JSONException) {
                    jsone.printStackTrace()
                    Log.d("requesthistory", " request" +  jsone.toString())

                    // If the body could not be read, history is treated as empty; if the count was
                    // read but the videos could not be, nothing further happens.
                    if (totalElements == 0) {
                        activity.runOnUiThread { historyVideoList.clear() }
                        // An adapter over the emptied list then shows no rows.
                        if (historyListRecyclerView != null &&!activity.isFinishing) {
                            // 데이터 0 일 때 텅 빈 adapter 를 통한 리스트 처리
                            notifyChange(historyListRecyclerView!!)
                        }
                    }
                }
            }

        })
    }

    /**
     * Fetches one bookmark page of size items, the same way getHistoryData does. Every reply that
     * parses then calls getHistoryData with historyPageNum, so one refresh loads both lists in
     * turn. A network failure does not reach that call, so history is not requested then.
     */
    @Background
    open fun getBookmarkData(pageNum: Int, size: Int) {
        //prefer 접근하기
        var postUrlMap = HashMap<String, Any>()
        // The parameter pageNum hides the field; the callback below compares this argument, not
        // the field.
        postUrlMap.put("page", pageNum.toString())
        postUrlMap.put("size", size.toString())
        // Token reread from preferences on each request, like in the other request methods.
        UserInfo.mToken = activity.getSharedPreferences("token", Activity.MODE_PRIVATE).getString("preferToken", "")
        var request = ServerApiManagerClass.getRequestGetWithToken(ServerApiManagerClass.ServerApi.PERSONAL_BOOKMARK,postUrlMap, UserInfo.mToken)

        var client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

        client.newCall(request).enqueue(object : Callback {
            // Network failure: offers a retry that reloads bookmark page 0.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("requestbookmark", "failed request" + e.toString())
                // 재시도 다이얼로그 : 북마크 = 0
                showRetryDialog(0)
            }

            override fun onResponse(call: Call, response: Response) {
                var totalElements = 0
                try {
                    val responseData = JSONObject(response.body()!!.string())

                    Log.d("requestbookmark", "success request" + responseData.toString())
                    var pageInfoData = responseData.getJSONObject("page")

                    totalElements = pageInfoData.getInt("totalElements")

                    // For example size 10 and totalPages 3 give 3.
                    bookmarkMaxPageNum = pageInfoData.getInt("size") * pageInfoData.getInt("totalPages") / onePageItemCount

                    // No bookmarks: the list is emptied and shown, and history is still requested
                    // afterwards.
                    if (pageInfoData.getInt("totalElements") == 0) {
                        activity.runOnUiThread { bookmarkVideoList.clear() }
                        if (isMoreListener && bookmarkListRecyclerView != null) {
                            if(!activity.isFinishing)
                                notifyChange(bookmarkListRecyclerView!!)
                            isMoreListener = false
                        } else {
                            if(!activity.isFinishing)
                                changeView(currentPage)
                        }
                        // Chains the history load even when there are no bookmarks.
                        getHistoryData(historyPageNum, onePageItemCount)
                    }
                    else {
                        val videoData = responseData.getJSONObject("_embedded").getJSONArray("videos")
                        val pageVideos = ArrayList<ObjectVideo>()
                        for (i in 0 until videoData.length()) {
                            val videoDataObject = videoData.get(i) as JSONObject
                            pageVideos.add(ObjectVideo(videoDataObject))
                        }
                        // The list backs the adapter, so it changes on the UI thread, before the
                        // view update posted below: page 0 replaces it; later pages append to it.
                        activity.runOnUiThread {
                            if (pageNum == 0) {
                                bookmarkVideoList.clear()
                            }
                            bookmarkVideoList.addAll(pageVideos)
                        }

                        // Unlike the history reply, a bookmark reply that is not load-more always
                        // rebuilds the current tab, even when the history tab is the one showing.
                        if (isMoreListener && bookmarkListRecyclerView != null) {
                            if(!activity.isFinishing)
                                notifyChange(bookmarkListRecyclerView!!)
                            isMoreListener = false
                        }
                        else {
                            // currentPage : 0 -> 현재 북마크, currentPage : 1 -> 현재 히스토리
                            Log.d("currentPage", "setChangeView : getbookmarkdata")
                            if(!activity.isFinishing)
                                changeView(currentPage)
                        }
                        // History is requested after the bookmark list and view updates have been
                        // posted.
                        getHistoryData(historyPageNum, onePageItemCount)
                    }
                } catch (jsone: JSONException) {
                    jsone.printStackTrace()

                    Log.d("requestbookmark", " request" + jsone.toString())

                    // totalElements stays 0 when parsing failed before it was read, so the
                    // bookmark list is emptied and redrawn; a page whose videos can't be read
                    // offers the retry dialog.
                    if (totalElements == 0) {
                        activity.runOnUiThread { bookmarkVideoList.clear() }
                        if (bookmarkListRecyclerView != null &&!activity.isFinishing) {
                            notifyChange(bookmarkListRecyclerView!!)
                        }
                    } else {
                        showRetryDialog(0)
                    }
                }
            }
        })

    }

    /**
     * Shows a non-cancelable retry dialog after a network failure; its button reloads page 0 of
     * the list named by phase (0 bookmarks, 1 history), and any other phase only closes the
     * dialog.
     */
    @UiThread
    open fun showRetryDialog(phase: Int) {
        if (sdAlertDialog != null) {
            sdAlertDialog = null
        }
        sdAlertDialog = SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg, DialogInterface.OnClickListener { di, i
                ->
            if (phase == 0)
                // A page-0 request clears the list in its callback, so a retry starts the list
                // over instead of appending.
                getBookmarkData(0, onePageItemCount)
            else if (phase == 1)
                getHistoryData(0, onePageItemCount)
            di.dismiss()
        })
        // Shown only while the activity is alive; setCancelable(false) leaves the button as the
        // only way out.
        if (sdAlertDialog != null&&!activity.isFinishing)
            sdAlertDialog?.setCancelable(false)?.show()
    }


    // Player 실행 전 시청 권한 확인
    @Background
    open fun checkVideoPermission(videoId: String, inputVideoList: ArrayList<ObjectVideo>, indentPosition: Int, myFragment: MainBookmarkFragment) {
        //prefer 접근하기
        UserInfo.mToken = activity.getSharedPreferences("token", Activity.MODE_PRIVATE).getString("preferToken", "")
        // Asks the VIDEO endpoint whether videoId may be played with the stored token. A reply
        // with watch, remainTrial and alreadyViewed goes to completeCheckPermission; a network
        // failure opens the retry dialog; a reply missing those fields goes to
        // refreshTokenWithUserId, which stores a new token and calls this method again.
        var request = ServerApiManagerClass.checkVideoPermission(ServerApiManagerClass.ServerApi.VIDEO,UserInfo.mToken, videoId.toString())
        var client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()
        var response = client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()

                // The retry dialog reruns this check with the same video, list and position.
                retryCheckVideoPermission(videoId, inputVideoList, indentPosition, myFragment)
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseData = JSONObject(response.body()!!.string())

                    var viewPermission: Boolean
                    var permissionCount: Int
                    var alreadyViewed: Boolean

                    // getBoolean and getInt throw JSONException when a key is absent, which sends
                    // the flow to the token refresh below.
                    viewPermission = responseData.getBoolean("watch")
                    permissionCount = responseData.getInt("remainTrial")
                    alreadyViewed = responseData.getBoolean("alreadyViewed")

                    // The three flags decide between playing, a trial offer and the payment
                    // dialog.
                    completeCheckPermission(viewPermission, permissionCount, alreadyViewed, videoId, inputVideoList, indentPosition, myFragment)
                } catch (jsone: JSONException) {
                    jsone.printStackTrace()
                    //권한 갱신 API 호출
                    refreshTokenWithUserId(UserInfo.mUserId, UserInfo.mUserSnsType, UserInfo.mNickname, videoId, inputVideoList, indentPosition, myFragment)
                }
            }
        })
    }

    /**
     * Sends the account and login type to the TOKEN endpoint with the current token. The reply's
     * paid status, expiry, token, login type, nickname and id are each written to their own
     * SharedPreferences file and to UserInfo, and then checkVideoPermission runs again with the
     * new token. A network failure is only logged.
     */
    @Background
    open fun refreshTokenWithUserId(userId: String, loginType: String, snsNickName: String, videoId: String, input: ArrayList<ObjectVideo>, position: Int, myFragment: MainBookmarkFragment) {
        var paramMap = HashMap<String, Any>()
        // The body carries the account id and the login type.
        paramMap.put("account", userId)
        paramMap.put("type", loginType)

        UserInfo.mToken = activity.getSharedPreferences("token", Activity.MODE_PRIVATE).getString("preferToken", "")

        var request = ServerApiManagerClass.patchUserToken(ServerApiManagerClass.ServerApi.TOKEN, paramMap, UserInfo.mToken)
        var client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()
        var response = client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseData = JSONObject(response.body()!!.string())
                    Log.d("request", "success request")
                    // Saved before anything else is parsed, so a later parse failure still leaves
                    // the new paid status stored.
                    var paid = responseData.getString("paid")

                    var mPaidPreferences = activity?.getSharedPreferences("paid", Activity.MODE_PRIVATE)
                    var mPaidPrefEdit = mPaidPreferences?.edit()
                    mPaidPrefEdit?.putString("preferPaid", paid)
                    mPaidPrefEdit?.apply()


                    // completeCheckPermission compares this value with "Purchased".
                    UserInfo.mPaidStatus = paid

                    // Only the "Purchased" status has an expiry date; every other status stores an
                    // empty one.
                    if (UserInfo.mPaidStatus == "Purchased") {
                        // 만료일자 처리
                        var paidExpireDate = responseData.getString("paidExpire")

                        // 문자열 날짜로 반환
                        var currentLocale = resources.getConfiguration().locale
                        // The server time has no zone in its pattern and none is set, so it is
                        // read in the device's default zone.
                        var inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        // An unparseable date throws ParseException, which is caught below; the
                        // token and user fields further down are then not saved.
                        var inputDate = inputFormat.parse(paidExpireDate)

                        //해외 DateFormat
                        var outputFormat = SimpleDateFormat("MMM dd, yyyy", currentLocale)
                        // Same default zone as the parser, so the displayed day is the one in the
                        // server string.
                        outputFormat.setTimeZone(TimeZone.getDefault())

                        var outputText = outputFormat.format(inputDate)
                        Log.d("expireDate", outputText.toString() + "locale : " + currentLocale)


                        // The formatted date, not the raw server value, is what gets stored.
                        var sharedPaidExpPreferences = activity?.getSharedPreferences("paidExpire", Activity.MODE_PRIVATE)
                        var paidExpirePrefEdit = sharedPaidExpPreferences?.edit()
                        paidExpirePrefEdit?.putString("preferPaidExpire", outputText.toString())
                        paidExpirePrefEdit?.apply()
                        UserInfo.mPaidExpireDate = outputText.toString()

                    } else {
                        // 만료기간을 빈 창으로 처리
                        var sharedPaidExpPreferences = activity?.getSharedPreferences("paidExpire", Activity.MODE_PRIVATE)
                        var paidExpirePrefEdit = sharedPaidExpPreferences?.edit()
                        paidExpirePrefEdit?.putString("preferPaidExpire", "")
                        paidExpirePrefEdit?.apply()
                        UserInfo.mPaidExpireDate = ""
                    }

                    // Every request method reads the token from these "token" preferences, so
                    // storing it here makes later calls use it.
                    var userToken = responseData.getString("token")
                    var sharedTokenPreferences = activity?.getSharedPreferences("token", Activity.MODE_PRIVATE)
                    var sharedTokenPrefEdit = sharedTokenPreferences?.edit()
                    sharedTokenPrefEdit?.putString("preferToken", userToken)
                    sharedTokenPrefEdit?.apply()
                    UserInfo.mToken = userToken

                    // 로그인 타입 저장
                    var sharedPreferences = activity?.getSharedPreferences("userType", Activity.MODE_PRIVATE)
                    var userTypePreferencesEdit = sharedPreferences?.edit()
                    userTypePreferencesEdit?.putString("preferUserType", loginType)
                    userTypePreferencesEdit?.apply()
                    UserInfo.mUserSnsType = loginType

                    // 사용자 닉네임 저장
                    var sharedPrefNick = activity?.getSharedPreferences("userNick", Activity.MODE_PRIVATE)
                    var sharedPrefEditNick = sharedPrefNick?.edit()
                    sharedPrefEditNick?.putString("preferUserNick", snsNickName)
                    sharedPrefEditNick?.apply()
                    UserInfo.mNickname = snsNickName

                    // 사용자 아이디 저장
                    var sharedPrefID = activity?.getSharedPreferences("userID", Activity.MODE_PRIVATE)
                    var sharedPrefEditID = sharedPrefID?.edit()
                    sharedPrefEditID?.putString("preferUserId", userId)
                    sharedPrefEditID?.apply()
                    UserInfo.mUserId = userId

                    // Reruns the permission check, which is @Background, so this callback thread
                    // returns at once.
                    checkVideoPermission(videoId, input, position, myFragment)
                } catch (jsone: JSONException) {
                    // An unreadable reply ends the flow: the loading dialog closes and the row
                    // does nothing.
                    jsone.printStackTrace()
                    Log.d("request", " request" + jsone.toString())

                    loadingDialog?.dismiss()
                } catch (e: ParseException) {
                    e.printStackTrace()
                    loadingDialog?.dismiss()
                }
            }
        })

    }

    /**
     * Picks what a tap on a row does. If watch is false, the payment dialog shows. If watch is
     * true, a "Purchased" user or an already viewed video plays at once; otherwise remainTrial
     * above 0 offers a trial dialog, and 0 shows the payment dialog. For example, not purchased,
     * alreadyViewed false and remainTrial 2 give the trial dialog. Whatever the branch, the
     * loading dialog of myFragment is then dismissed.
     */
    @UiThread
    open fun completeCheckPermission(viewPermission: Boolean, permissionCount: Int, alreadyViewed: Boolean, videoId: String, inputVideoList: ArrayList<ObjectVideo>, indentPosition: Int, myFragment: MainBookmarkFragment) {
        if (viewPermission) {
            // 구독자인 경우
            if (UserInfo.mPaidStatus.equals("Purchased")) {
                // The player receives the row's video, subtitle, time range and focus fields;
                // focusSub and stage must be non-null here, or the !! calls throw.
                PlayVideoWithSubtitleActivity_.intent(context)
                        .youtubeVideoId(inputVideoList[indentPosition!!].videoUrl)
                        .focusKoreanSub(inputVideoList[indentPosition].focusSub!!.koreanSub)
                        .focusVB(inputVideoList[indentPosition].focusSub!!.koreanVB)
                        .subtitleLink(inputVideoList[indentPosition].subTitleLink)
                        .startTime(inputVideoList[indentPosition].startTime)
                        .endTime(inputVideoList[indentPosition].endTime)
                        .focusStartTime(inputVideoList[indentPosition].focusSub!!.vpos)
                        .focusEndTime(inputVideoList[indentPosition].focusSub!!.vend)
                        .videoId(inputVideoList[indentPosition].videoId)
                        .isBookmark(inputVideoList.get(indentPosition).isBookmark)
                        .stageLevel(inputVideoList[indentPosition].stage!!)
                        .start()
            } else if (alreadyViewed) {
                // 이미 시청한 경우
                PlayVideoWithSubtitleActivity_.intent(context)
                        .youtubeVideoId(inputVideoList[indentPosition!!].videoUrl)
                        .focusKoreanSub(inputVideoList[indentPosition].focusSub!!.koreanSub)
                        .focusVB(inputVideoList[indentPosition].focusSub!!.koreanVB)
                        .subtitleLink(inputVideoList[indentPosition].subTitleLink)
                        .startTime(inputVideoList[indentPosition].startTime)
                        .endTime(inputVideoList[indentPosition].endTime)
                        .focusStartTime(inputVideoList[indentPosition].focusSub!!.vpos)
                        .focusEndTime(inputVideoList[indentPosition].focusSub!!.vend)
                        .videoId(inputVideoList[indentPosition].videoId)
                        .isBookmark(inputVideoList.get(indentPosition).isBookmark)
                        .stageLevel(inputVideoList[indentPosition].stage!!)
                        .start()
            } else {
                // 비 구독자 - 남은 시행 횟수가 있으면 시행 다이얼로그 표시
                if (permissionCount > 0) {
                    // The trial dialog plays only when its confirm listener runs; cancelling goes
                    // to OnceVideoCancelListener.
                    var onceVideoDialog = OnceVideoDialog(context)
                    onceVideoDialog.setDialog(context,
                            View.OnClickListener {
                                PlayVideoWithSubtitleActivity_.intent(context)
                                        .youtubeVideoId(inputVideoList[indentPosition!!].videoUrl)
                                        .focusKoreanSub(inputVideoList[indentPosition].focusSub!!.koreanSub)
                                        .focusVB(inputVideoList[indentPosition].focusSub!!.koreanVB)
                                        .subtitleLink(inputVideoList[indentPosition].subTitleLink)
                                        .startTime(inputVideoList[indentPosition].startTime)
                                        .endTime(inputVideoList[indentPosition].endTime)
                                        .focusStartTime(inputVideoList[indentPosition].focusSub!!.vpos)
                                        .focusEndTime(inputVideoList[indentPosition].focusSub!!.vend)
                                        .videoId(inputVideoList[indentPosition].videoId)
                                        .isBookmark(inputVideoList.get(indentPosition).isBookmark)
                                        .stageLevel(inputVideoList[indentPosition].stage!!)
                                        .start()
                                // The dialog is dismissed after the player has been started.
                                onceVideoDialog.dismiss()
                            }, OnceVideoCancelListener(onceVideoDialog))

                    // Not cancelable, so only its two buttons close it.
                    onceVideoDialog.setCancelable(false)
                    if(!activity.isFinishing)
                        onceVideoDialog.show()
                } else {
                    // 권한 X -> 결제 안내 다이얼로그
                    var goToPaymentDialog2 = GoToPaymentDialog(context)
                    goToPaymentDialog2.setDialog(context, View.OnClickListener {
                        goToPaymentDialog2.dismiss()
                        var intent = Intent("need_purchase")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    })
                    goToPaymentDialog2.setCancelable(false)
                    goToPaymentDialog2.show()
                }
            }
        } else {
            // 권한 X -> 결제 안내 다이얼로그
            var goToPaymentDialog2 = GoToPaymentDialog(context)
            goToPaymentDialog2.setDialog(context, View.OnClickListener {
                goToPaymentDialog2.dismiss()
                var intent = Intent("need_purchase")
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            })
            goToPaymentDialog2.setCancelable(false)
            goToPaymentDialog2.show()
        }

        // Dismissed through the fragment that was passed in, which is the one whose loadingDialog
        // the row tap created.
        myFragment.loadingDialog?.let {
            if(!activity.isFinishing)
                it.dismiss()
        }
    }

    /**
     * Replaces the held retry builder with one whose button reruns checkVideoPermission with the
     * same arguments; the loading dialog from the tap stays up until a later check completes.
     */
    @UiThread
    open fun retryCheckVideoPermission(videoId: String, inputVideoList: ArrayList<ObjectVideo>, indentPosition: Int, myFragment: MainBookmarkFragment) {
        if (sdAlertDialog != null)
            sdAlertDialog = null

        sdAlertDialog = SDAlertDialog.getRetryDialog(
                context
                , R.string.app_name
                , R.string.network_connection_error_msg
                , DialogInterface.OnClickListener { di, i ->
            checkVideoPermission(videoId, inputVideoList, indentPosition, myFragment!!)
            // The retry request is queued before the dialog closes.
            di.dismiss()
        })
        // Shown only while the activity is alive, and not cancelable.
        if (sdAlertDialog != null&&!activity.isFinishing)
            sdAlertDialog?.setCancelable(false)?.show()
    }

    /**
     * Refreshes an adapter already attached to recyclerView after its list changed, instead of
     * building a new one as changeView does. The placeholder checks cover both lists, whichever
     * view is passed, then the whole data set is rebound.
     */
    @UiThread
    open fun notifyChange(recyclerView: SuperRecyclerView) {
        // Removes a placeholder row only when the other tab's placeholder index is 0; index 0 is
        // never a placeholder, and a removed one's index goes back to 0. The adapter is told
        // position + 1, so with addBookmarkPostion 3 the removal notice is for row 4.
        if (addHistoryPostion == 0 && 0 < addBookmarkPostion && addBookmarkPostion < bookmarkVideoList.size) {
            bookmarkVideoList.removeAt(addBookmarkPostion!!)
            // The removal notice goes to the adapter of the view that was passed in, even when the
            // removed row belongs to the other list.
            recyclerView.adapter?.notifyItemRemoved(addBookmarkPostion!! + 1)
            addBookmarkPostion = 0
        }
        if (addBookmarkPostion == 0 && 0 < addHistoryPostion && addHistoryPostion < historyVideoList.size) {
            historyVideoList.removeAt(addHistoryPostion!!)

            recyclerView.adapter?.notifyItemRemoved(addHistoryPostion!! + 1)
            addHistoryPostion = 0
        }
        // The full rebind also shows any rows appended by the page that just arrived.
        recyclerView.adapter?.notifyDataSetChanged()
        // The load is over, so a new load may start.
        isLoading = false
        if(!activity.isFinishing)
            loadingDialog?.dismiss()
    }

    /**
     * Every resume starts over: a new non-cancelable loading dialog, pages 0, new list instances,
     * and a bookmark request that goes on to request history. The loading dialog stays up until
     * changeView or notifyChange dismisses it.
     */
    override fun onResume() {
        super.onResume()
        if (loadingDialog != null&& !activity.isFinishing) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
        // Replaces any dialog left from an earlier resume or row tap; row taps assign this same
        // field.
        loadingDialog = LoadingActivity(context)
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
        // Both page indexes go back to 0, so the replies that follow replace their lists instead
        // of appending.
        pageNum = 0
        historyPageNum = 0

        // New instances rather than clearing the old ones, so adapters built before this keep
        // their old data until changeView builds adapters over these lists.
        bookmarkVideoList = ArrayList<ObjectVideo>()
        bookmarkVideoList.clear()
        historyVideoList = ArrayList<ObjectVideo>()
        historyVideoList.clear()

        // Starts the chain; the history request follows from the bookmark reply.
        getBookmarkData(pageNum, onePageItemCount!!)

        Log.d("currentPage", currentPage.toString())
        Log.d("currentPage", "onresume()")
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Adds divHeight pixels below every row, the last one included, and no space above, left or
     * right.
     */
    inner class RecyclerViewDecoration(private val divHeight: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Only the bottom offset is set; the other sides keep what the superclass set.
            outRect.bottom = divHeight
        }
    }

    /**
     * Binds a list of ObjectVideo to rows. A video with an empty title gets view type 999 and the
     * loading layout; any other row's view type is its position, so holders are never shared
     * between positions, and onCreateViewHolder can read that row's stage through
     * videoList[viewType]. For example, a titled row at position 3 has type 3, and its holder is
     * built from videoList[3].
     */
    class TagContentAdapter(val context: Context, val activity: Activity, val videoList: ArrayList<ObjectVideo>, val mFragment: MainBookmarkFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // An empty title marks a placeholder row.
            if (videoList!!.get(position).videoTitle == "") {
                return 999
            } else {
                return position
            }
        }

        /**
         * For content rows, viewType is a list index, which is used to size the progress bar by
         * that row's stage.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val viewHolder: TagContentViewHolder
            if (viewType == 999) {
                // Placeholder rows inflate the loading layout and bind no data.
                val view = LayoutInflater.from(context).inflate(R.layout.items_loading_holder, parent, false)
                return TagLoadingViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.items_content_selected_tag, parent, false)
                viewHolder = TagContentAdapter.TagContentViewHolder(view)

                // viewHolder 의 updated 속성을 통해 첫 번째 들어온경우에만 갱신 진행( getHeight 함수 )
                var stateHeight = 0
                var currentProgressView: LinearLayout
                // A plain LinearLayout is used as a colored bar pinned to the bottom of
                // progressStateLayout; its height shows the stage.
                currentProgressView = LinearLayout(context)
                // Guards the index read, since viewType stands for a position in the list.
                if (videoList != null && viewType < videoList!!.size&& viewType>=0) {
                    // Stage 0 gives a bar of height 0, stage 1 a third of the layout, stage 2 two
                    // thirds, and any other value (a null stage too) the full height.
                    if (videoList!![viewType].stage == 0) {
                        if (!viewHolder.updated) {
                            // The layout height is known only after layout, so the bar is sized in
                            // a global layout callback, which removes itself so it runs only once.
                            viewHolder.progressStateLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    viewHolder.progressStateLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    stateHeight = 0
                                    currentProgressView!!.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    val params = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stateHeight)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    currentProgressView!!.layoutParams = params
                                }
                            })
                        }
                        viewHolder.updated = true
                        // The bar is added at once and receives its real size and position when
                        // the callback runs.
                        viewHolder.progressStateLayout!!.addView(currentProgressView)
                    } else if (videoList!![viewType].stage == 1) {
                        if (!viewHolder.updated) {
                            viewHolder.progressStateLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    viewHolder.progressStateLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    // Integer division: a layout 90 px tall gives a 30 px bar.
                                    stateHeight = viewHolder.progressStateLayout!!.getHeight() / 3
                                    currentProgressView!!.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    val params = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stateHeight)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    currentProgressView!!.layoutParams = params
                                }
                            })
                        }
                        viewHolder.updated = true
                        viewHolder.progressStateLayout!!.addView(currentProgressView)
                    } else if (videoList!![viewType].stage == 2) {
                        if (!viewHolder.updated) {
                            viewHolder.progressStateLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    viewHolder.progressStateLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    // The division happens before the multiply: a 100 px layout
                                    // gives 100 / 3 = 33, then 66 px.
                                    stateHeight = viewHolder.progressStateLayout!!.getHeight() / 3 * 2
                                    currentProgressView!!.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    val params = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stateHeight)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    currentProgressView!!.layoutParams = params
                                }
                            })
                        }
                        viewHolder.updated = true
                        viewHolder.progressStateLayout!!.addView(currentProgressView)
                    } else {
                        if (!viewHolder.updated) {
                            viewHolder.progressStateLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    viewHolder.progressStateLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    // Full height, so the whole column is colored.
                                    stateHeight = viewHolder.progressStateLayout!!.getHeight()
                                    currentProgressView!!.setBackgroundColor(context.resources.getColor(R.color.button_default_color))
                                    val params = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stateHeight)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    currentProgressView!!.layoutParams = params
                                }
                            })
                        }
                        viewHolder.updated = true
                        viewHolder.progressStateLayout!!.addView(currentProgressView)
                    }
                }
            }
            // A content holder is returned even when viewType falls outside the list, just without
            // a bar.
            return viewHolder
        }

        /**
         * Counts placeholder rows as well as content rows.
         */
        override fun getItemCount(): Int {
            return videoList!!.size
        }

        /**
         * Placeholder rows bind nothing. Content rows get a click handler, a center-cropped
         * thumbnail, a duration label and both subtitle lines.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder!!.itemViewType == 999) {
                // ObjectVideo -> videoTitle ""인 경우 loading View 에 대한 처리를 진행
            } else {
                val tagContentHolder = holder as TagContentViewHolder
                if ((videoList != null) && position < videoList!!.size && position >= 0) {

                    // The handler keeps the position from bind time and checks it against the list
                    // again on click, since the list may have changed in between.
                    tagContentHolder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {

                            Log.d("clickEvent", "itemLayout Click" + position.toString())
                            if (videoList != null && position < videoList!!.size && position >= 0) {
                                // Rows with an empty video URL ignore taps.
                                if (videoList!![position].videoUrl != "") {
                                    if (UserInfo.usePaymentVersion) {
                                        // Loading Dialog 생성
                                        mFragment.loadingDialog = LoadingActivity(context)
                                        mFragment.loadingDialog?.setCancelable(false)
                                        mFragment.loadingDialog?.show()
                                        // 구독 여부 -> 시청권에 대한 처리
                                        mFragment.checkVideoPermission(
                                                videoList!![position].videoId.toString(),
                                                videoList!!,
                                                position,
                                                mFragment)
                                    } else {
                                        // Without the payment version, the player starts at once
                                        // with the same extras that completeCheckPermission
                                        // passes.
                                        PlayVideoWithSubtitleActivity_.intent(context)
                                                .youtubeVideoId(videoList!![position].videoUrl)
                                                .focusKoreanSub(videoList!![position].focusSub!!.koreanSub)
                                                .focusVB(videoList!![position].focusSub!!.koreanVB)
                                                .subtitleLink(videoList!![position].subTitleLink)
                                                .startTime(videoList!![position].startTime)
                                                .endTime(videoList!![position].endTime)
                                                .focusStartTime(videoList!![position].focusSub!!.vpos)
                                                .focusEndTime(videoList!![position].focusSub!!.vend)
                                                .videoId(videoList!![position].videoId)
                                                .isBookmark(videoList!![position].isBookmark)
                                                .stageLevel(videoList!![position].stage!!)
                                                .start()
                                    }
                                }
                            }
                        }
                    })

                    // Thumbnails are center-cropped, with the default feed image shown while
                    // loading.
                    val options = RequestOptions().transforms(com.bumptech.glide.load.resource.bitmap.CenterCrop())
                    Glide.with(context)
                            .load(videoList!![position].videoThumbUrl)
                            .apply(options)
                            .placeholder(R.drawable.default_feed_image)
                            .into(tagContentHolder.coverImageView)

                    // length is split into minutes and two-digit seconds, with no hour field: 125
                    // gives "2:05", 59 gives "0:59" and 3725 gives "62:05".
                    val videoTimeText = String.format("%d:%02d",
                            videoList!![position].length / 60,
                            videoList!![position].length % 60)

                    tagContentHolder.durationTimeText.setText(videoTimeText)
                    // focusSub must be non-null for every content row, or binding throws.
                    tagContentHolder.tagContentKoreanSubTitle.setText(videoList!![position].focusSub!!.koreanSub)
                    tagContentHolder.tagContentGlobalSubTitle.setText(videoList!![position].focusSub!!.globalSub)
                }
            }
        }

        /**
         * Looks up the row's views once, when the holder is created.
         */
        class TagContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val coverImageView= itemView.findViewById<CustomBookmarkImage>(R.id.cover_imageview)
            val tagContentKoreanSubTitle: TextView
            val tagContentGlobalSubTitle: TextView
            val durationTimeText: TextView
            val progressStateLayout: RelativeLayout
            /**
             * Read and set in onCreateViewHolder around registering the bar's sizing callback.
             */
            var updated: Boolean = false

            init {
                tagContentKoreanSubTitle = itemView.findViewById<TextView>(R.id.tag_content_korean_subtitle)
                tagContentGlobalSubTitle = itemView.findViewById(R.id.tag_content_global_subtitle)
                progressStateLayout = itemView.findViewById(R.id.progress_state_layout)
                durationTimeText= itemView.findViewById<TextView>(R.id.item_duration)

                updated=false
            }

        }

        /**
         * Holds only the inflated loading layout; onBindViewHolder binds nothing to it.
         */
        class TagLoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }
    }
}
