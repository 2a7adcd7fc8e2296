/*
 * Shows a page of tag chips inside a ViewPager and starts a search or a tag screen from them.
 * onCreate requests the top tags; the show-all button clears the chips, shows a loading dialog and
 * requests the full list. Each request runs on a background thread, reads the "tags" array under
 * "_embedded" into ObjectTag items, swaps them into tagList and calls updateView on the UI thread.
 * If the request fails or the JSON does not parse, showRetryDialog runs the same request again;
 * phase 0 is the top tags and phase 1 the full list.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.ObjectModel.ObjectTag
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.util.SDAlertDialog
import com.branovio.seodang.util.UseTimeManage
import com.greenfrvr.hashtagview.HashtagView

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.json.JSONException
import org.json.JSONObject

@EFragment(R.layout.main_tag_fragment)
open class MainTagFragment : Fragment(), SearchView.OnQueryTextListener {
    var TAG : String = "MainTagFragment"
    internal open var tagTitle: TextView? = null
    internal open var searchBox: SearchView? = null
    internal open var tagListView: HashtagView? = null
    internal open var showAllTagsButton: Button? = null

    /**
     * Replaced whole by the network callbacks and read by onCreateView and updateView, which hand
     * it to the HashtagView.
     */
    open var tagList: ArrayList<ObjectTag> = ArrayList<ObjectTag>()
    private var mPager: ViewPager? = null

    /**
     * Created only by clickAllTagsButton; updateView dismisses it after a successful parse.
     */
    open var loadingDialog: LoadingActivity? = null

    /**
     * Set only in onCreateView. showRetryDialog, the click handlers and the loading dialog read
     * them, so calling those before a view exists throws UninitializedPropertyAccessException.
     */
    internal open lateinit var context: Context
    internal open lateinit var activity: Activity

    /**
     * The top-tag request starts here, before any view exists. Its result is shown by updateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagList = ArrayList<ObjectTag>()
        tagList.clear()

        getContentTags()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment must be hosted directly in a ViewPager. A container of another type throws
        // ClassCastException here, and a null one NullPointerException.
        mPager = container as ViewPager
        val view: View?

        view = inflater.inflate(R.layout.main_tag_fragment, null)

        // These casts require title_textview and search_tag_view to have a RelativeLayout parent
        // in main_tag_fragment, and hashtag_view a FrameLayout parent. Any other parent type
        // throws ClassCastException.
        this.tagTitle = view!!.findViewById(R.id.title_textview) as TextView?
        this.showAllTagsButton = view.findViewById(R.id.show_all_tags_button) as Button?
        this.searchBox= view.findViewById(R.id.search_tag_view) as SearchView?
        this.searchBox?.queryHint = "Search"
        this.searchBox?.visibility = View.VISIBLE

        // Fragment's own getters, not the stored properties
        if(getContext() != null && getActivity() != null) {
            context = getContext()!!
            activity = getActivity()!!
        }

        this.tagTitle?.let {
            val params : RelativeLayout.LayoutParams = it.layoutParams as RelativeLayout.LayoutParams
            it.setText(R.string.tag_fragment_tags_title)
            // Each margin is converted from dp and truncated, e.g. 20dp at density 2.0 gives 40px.
            params.leftMargin = convertDpToPx(this.context, 20f).toInt()
            params.rightMargin = convertDpToPx(this.context, 20f).toInt()
            params.topMargin = convertDpToPx(this.context, 10f).toInt()
            it.layoutParams = params
        }

        this.tagListView = view.findViewById(R.id.hashtag_view) as HashtagView?

        this.tagListView?.let {
            it.setRowGravity(Gravity.LEFT)
            it.setBackgroundDrawable(R.drawable.corner_radius_tag)
            it.setRowDistribution(4)
            it.setRowMode(0)
            it.setItemTextColor(Color.WHITE)
            it.setComposeMode(1)
            val params : FrameLayout.LayoutParams = it.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = convertDpToPx(this.context, 20f).toInt()
            params.rightMargin = convertDpToPx(this.context, 20f).toInt()
            it.layoutParams = params
        }

        this.searchBox?.let {
            val params : RelativeLayout.LayoutParams = it.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = convertDpToPx(this.context, 20f).toInt()
            params.rightMargin = convertDpToPx(this.context, 20f).toInt()
            it.layoutParams = params
            // The search box is made focusable, but focus then goes to the title, so the search
            // box does not start focused.
            it.performClick()
            it.isFocusable = true
            it.setOnQueryTextListener(this)
            this.tagTitle?.requestFocus()
        }

        // Throws if hashtag_view is missing. This shows whatever tagList holds now, with no
        // DataTransform or click listener; updateView adds both once data arrives.
        this.tagListView!!.setData(this.tagList)

        return view
    }

    /**
     * Multiplies dp by the display density, e.g. 10dp at density 3.0 gives 30.0. Callers truncate
     * the result with toInt.
     */
    open fun convertDpToPx(context: Context, dp: Float): Float {
        val density = context.getResources().getDisplayMetrics().density
        return dp * density
    }

    @Click(R.id.show_all_tags_button)
    open fun clickAllTagsButton() {
        // Clears the chips at once, so the old tags are gone while the full list loads.
        tagList = ArrayList<ObjectTag>()
        tagList.clear()
        this.tagListView?.setData(this.tagList)

        // Nothing in this class makes the button visible again, so the full list can be requested
        // only once per view.
        showAllTagsButton?.visibility = View.GONE

        // Any earlier dialog is dismissed before the field is replaced, so it is not left on
        // screen.
        loadingDialog?.let {
            if(!activity.isFinishing) {
                loadingDialog!!.dismiss()
            }
        }

        loadingDialog = LoadingActivity(context)
        // The dialog cannot be cancelled by the user. Only updateView dismisses it, after a
        // successful parse; a failed request offers the retry dialog over it.
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()

        getAllTags()
    }

    @UiThread
    open fun showRetryDialog(phase : Int) {
        SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg, object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (phase == 0) {
                    getContentTags()
                } else {
                    getAllTags()
                }

                dialog.dismiss()
            }

        }).setCancelable(false).show()
    }

    @Background
    open fun getAllTags() {
        val params = HashMap<String, Any>()
        // Sent as the string "1000".
        params.put("size", (10 * 100).toString())

        val request = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TAGS, params)
        // Each call builds a new client with 30-second read and write timeouts. The connect
        // timeout keeps the builder default.
        var builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        var client = builder.build()

        // enqueue calls back on an OkHttp thread. That is why updateView and showRetryDialog carry
        // @UiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    // The HTTP status is not checked. Any body is parsed, and one that is not JSON
                    // of the expected shape goes to the JSONException branch.
                    val result = response.body()!!.string()
                    val jsonObj = JSONObject(result)
                    Log.d("request","success request" + jsonObj.toString())
                    // A missing "_embedded" object or "tags" array throws JSONException before
                    // tagList is replaced. The previous tags then stay, updateView is not called,
                    // and the retry dialog is offered over the loading dialog.
                    val jsonObjEmbedded = jsonObj.getJSONObject("_embedded")

                    val tagArray = jsonObjEmbedded.getJSONArray("tags")

                    // Filled here and then swapped in whole, so the UI thread never reads a list
                    // that is being filled.
                    val tags = ArrayList<ObjectTag>()
                    // The range 0..length-1 is empty when the array has no items, leaving tagList
                    // empty and the view empty.
                    for (i in 0..tagArray.length() - 1) {
                        val tagObj = tagArray.getJSONObject(i)
                        val item = ObjectTag(tagObj)
                        tags.add(item)
                    }
                    tagList = tags
                    updateView()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("request"," request" + e.toString())
                    showRetryDialog(1)
                }

            }

            // Covers connection errors and timeouts; the user is offered a retry of the full list.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request","failed request" + e.toString())
                showRetryDialog(1)
            }
        })
    }

    @Background
    open fun getContentTags() {
        val request = ServerApiManagerClass.getRequestGet(ServerApiManagerClass.ServerApi.TAGS_TOP)
        var builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        var client = builder.build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.body()!!.string()
                    val jsonObj = JSONObject(result)
                    Log.d("request","success request" + jsonObj.toString())
                    val jsonObjEmbedded = jsonObj.getJSONObject("_embedded")

                    val tagArray = jsonObjEmbedded.getJSONArray("tags")
                    val tags = ArrayList<ObjectTag>()
                    for (i in 0..tagArray.length() - 1) {
                        val tagObj = tagArray.getJSONObject(i)
                        val item = ObjectTag(tagObj)
                        tags.add(item)
                    }
                    tagList = tags

                    updateView()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("request"," request" + e.toString())
                    showRetryDialog(0)
                }

            }

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request","failed request" + e.toString())
                showRetryDialog(0)
            }
        })
    }

    @UiThread
    open fun updateView() {

        // Each title is reassigned its own toString() value before display.
        for (i in 0..tagList.size - 1) {
            val tag =  tagList[i]
            tag.title = tagList[i].title.toString()
        }

        // Removing the listener before adding it again keeps it registered once, however many
        // times updateView runs.
        tagListView?.removeOnTagClickListener(hashTagClickListener)

        tagListView?.setData(tagList, object: HashtagView.DataTransform<ObjectTag> {
            override fun prepare(item: ObjectTag?): CharSequence {
                // Each chip gets its title as a SpannableString colored over its whole length,
                // from 0 to ss.length, with the tag text color.
                val ss = SpannableString(item!!.title.toString())
                ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.main_content_tag_text_color)), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                return ss
            }

        })

        tagListView?.addOnTagClickListener(hashTagClickListener)

        this.searchBox?.isFocusable = true
        this.tagTitle?.requestFocus()

        if(this.loadingDialog != null) {
            if(!activity.isFinishing) {
                this.loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Opens SearchedTagActivity_ with the query typed. Returning false also lets the SearchView
     * perform its default submit handling.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        Log.d("searchView", "querytext Submit")
        // Both paths to another screen set this flag just before starting the activity.
        UseTimeManage.getInstance().setNext(true)
        SearchedTagActivity_.intent(context).searchTagKeyword(query).start()
        return false
    }

    /**
     * Typing does not filter the chips; only submit acts.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        Log.d("searchView", "querytext Change")
        return false
    }

    /**
     * The library passes the clicked item as Any?. The cast throws ClassCastException for anything
     * other than an ObjectTag. The tag's title, link and id, the id converted to a string, go to
     * SelectedTagContentsActivity_.
     */
    open var hashTagClickListener: HashtagView.TagsClickListener = object : HashtagView.TagsClickListener {
        override fun onItemClicked(obj: Any?) {
            val item = obj as ObjectTag

            UseTimeManage.getInstance().setNext(true)
            SelectedTagContentsActivity_.intent(context).tagName(item.title).tagLink(item.link).tagId(item.id.toString()).start()
        }
    }

    /**
     * These lifecycle overrides only call super.
     */
    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }
}
