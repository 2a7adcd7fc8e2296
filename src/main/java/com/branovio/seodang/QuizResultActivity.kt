/*
 * Shows the outcome of a finished quiz: a score, the time taken, a bar chart of recent results and
 * a row for each answer. Quiz items, the user's answers and the start time arrive as intent
 * extras. afterView sets up the toolbar and a loading dialog, then calls getPastResult, which asks
 * the server for the last ten stats. The OkHttp callback fills pastStatList and hands over to
 * successRequestStat on the UI thread, which draws the chart, fills the list, scores the answers
 * and dismisses the loading dialog. A network failure opens a retry dialog that repeats the fetch.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.Dialog.ReviewQuizDialog
import com.branovio.seodang.ObjectModel.ObjectQuizStat
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.MyCustomLayoutManager
import com.branovio.seodang.util.SDAlertDialog
import com.branovio.seodang.util.SDToolbarActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import java.io.IOException
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmField

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@EActivity(R.layout.activity_quiz_result)
open class QuizResultActivity : Activity() {
    /**
     * Set to this in afterView; any use before then throws because it is lateinit.
     */
    internal lateinit var activity: Activity

    internal lateinit var context: Context

    /**
     * Quiz items in question order; position i pairs with quizUserAnswerList[i].
     */
    @Extra
    @JvmField
    final var quizList = ArrayList<ObjectVideo>()

    /**
     * One answer per quiz item. This list must be at least as long as quizList, because the
     * scoring loop and the adapter both index it by quiz position.
     */
    @Extra
    @JvmField
    final var quizUserAnswerList = ArrayList<String>()

    @ViewById(R.id.quiz_sentence_recyclerview)
    lateinit var sentenceRecyclerview: RecyclerView

    /**
     * Counts answers that equal the item's koreanSub exactly; it is incremented in
     * successRequestStat.
     */
    var correctCount = 0

    @ViewById(R.id.correct_score)
    internal lateinit var correctScoreText: TextView

    @ViewById(R.id.chart)
    lateinit var chart: BarChart

    /**
     * Start time in milliseconds on the same clock as Date().time; the time shown is now minus
     * this value.
     */
    @Extra
    @JvmField
    final var firstQuizStartDate:Long = 0

    @ViewById(R.id.take_time_text)
    internal lateinit var takeTimeText:TextView

    @ViewById(R.id.sd_toolbar_title)
    internal lateinit var toolbarTitle: RelativeLayout

    @ViewById(R.id.toolbar_bookmark_icon)
    internal lateinit var toolbarIcon: ImageView

    /**
     * Shown non-cancellable in afterView and dismissed when the chart is drawn or the request
     * fails.
     */
    var loadingDialog: LoadingActivity? = null
    /**
     * Replaced by a new dialog on every row click.
     */
    var reviewQuizDialog: ReviewQuizDialog? = null

    /**
     * Written on the OkHttp callback thread and read on the UI thread in successRequestStat, where
     * it is reversed in place before plotting.
     */
    var pastStatList = arrayListOf<ObjectQuizStat>()

    @AfterViews
    fun afterView(){
        context = this
        activity = this
        // The chart's width is only known after layout, so the height change waits for the first
        // global layout pass.
        chart.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is removed first so the layout pass triggered by the new params
                    // does not run this again.
                    chart.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // 너비가 결정된 후 차트 높이를 결정해야 한다.
                    val chartHeight = (chart.width) / 2

                    // 차트의 Layout params를 바꿔준다.
                    val chartParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        chartHeight
                    )
                    // Fresh params carry no rules, so the position below quiz_time_layout and the
                    // top margin have to be set again here.
                    chartParams.addRule(RelativeLayout.BELOW, R.id.quiz_time_layout)
                    // 12 dp, e.g. 36 px at density 3.0.
                    chartParams.topMargin = convertDpToPx(context, 12f).toInt()
                    chart.layoutParams = chartParams
                }
            })

        // Centres the custom title inside the toolbar; rightMargin is in raw pixels, not dp.
        var lp = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT)
        lp.gravity = Gravity.CENTER
        lp.rightMargin = 10
        toolbarTitle.layoutParams = lp

        toolbarIcon.setOnClickListener(){
            Log.d("test","clickTest")
        }

        // The !! throws if getToolbar returns null for this activity.
        var sdtoolbar = SDToolbarActivity.getToolbar(activity)!!

        sdtoolbar.setToolbarMenuIconVisibility(View.GONE)
        setActionBar(sdtoolbar.getToolbar())
        sdtoolbar.setToolbarTitle("Result", ContextCompat.getColor(this, com.branovio.seodang.R.color.main_content_korean_text_color))
        sdtoolbar.setToolbarBackground(android.R.color.white)
        var drawable = ContextCompat.getDrawable(this, com.branovio.seodang.R.drawable.title_icon_close)
        // This second setActionBar call installs the toolbar that carries the close icon as its
        // navigation button; this is the call that stays in effect.
        setActionBar(sdtoolbar.getToolbarNavigation(drawable!!))

        // With home-as-up enabled, a tap on the close icon arrives as android.R.id.home in
        // onOptionsItemSelected.
        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setDisplayShowHomeEnabled(true)
        }

        // Non-cancellable, so back cannot remove it while stats load; only successRequestStat or
        // showRetryDialog dismisses it.
        loadingDialog = LoadingActivity(context)
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()

        getPastResult()
    }

    @Background
    open fun getPastResult(){
        val param = HashMap<String, Any>()
        // Asks for the last ten stats; the colour list in successRequestStat also has ten entries.
        param["count"] = "10"

        val request: Request = ServerApiManagerClass.getRequestGetWithToken(
            ServerApiManagerClass.ServerApi.QUIZ_STATS_LAST,
            param,
            UserInfo.mToken
        )

        // A new client with 30-second read and write timeouts is built on every call, including
        // retries.
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)

        val mClient = builder.build()
        mClient.newCall(request).enqueue(object : Callback {
            // Runs on an OkHttp thread; showRetryDialog switches to the UI thread itself.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                Log.d("request", "failed request" + e.toString())

                // No dialog is opened for an activity that is already finishing.
                if(!activity.isFinishing) {
                    showRetryDialog()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {

                try {
                    // string() reads the whole body; the !! throws when body() returns null.
                    val details: String? = response.body()!!.string()

                    // The body must be a JSON array of stat objects. The HTTP status is not
                    // checked, so an error page or a JSON object fails here with a JSONException.
                    val pastStats = JSONArray(details)

                    // For an empty array the range 0..-1 is empty, so nothing is added and the
                    // chart is drawn with no bars.
                    for(i in 0..pastStats.length()-1){
                        val pastStat: JSONObject = pastStats.getJSONObject(i)
                        val pastStatObject  = ObjectQuizStat(pastStat)

                        pastStatList.add(pastStatObject)
                    }

                    successRequestStat()

                } catch (e: JSONException) {
                    // Parse errors only print the trace; successRequestStat is not reached, so the
                    // chart, list and score are not filled.
                    e.printStackTrace()
                }
            }
        })
    }

    @UiThread
    open fun successRequestStat(){
        val results: ArrayList<BarEntry> = ArrayList<BarEntry>()

        results.reverse()
        // Reversed in place; bar i and label i both read the reversed list, so the server's last
        // item is drawn leftmost.
        pastStatList.reverse()

        for(i in 0..pastStatList.size -1){
            // Bar height is the percentage correct: 3 correct out of 4 gives 75.
            val result = BarEntry(i.toFloat(), (pastStatList.get(i).correct.toFloat() /pastStatList.get(i).total) * 100 )
            results.add(result)
        }

        val labels: MutableList<String> = ArrayList()

        for(i in 0..pastStatList.size -1){
            // The date is split on '-' and its second and third parts form the label, so
            // "YYYY-MM-DD" becomes "MM/DD"; fewer than three parts throws
            // IndexOutOfBoundsException.
            labels.add(pastStatList.get(i).date.split("-").get(1)+"/"+pastStatList.get(i).date.split("-").get(2))
        }

        val set = BarDataSet(results, "")
        chart.animateY(500)

        var data = BarData(set)

        // Bars sit one x unit apart, so a width of 0.5 leaves half a unit of gap between
        // neighbours.
        data.barWidth = 0.5f // set custom bar width
        set.setDrawValues(false)
        // setColor replaces the colour list with one entry and each addColor appends one, giving
        // ten. The library colours bar i with entry i % 10, so with ten bars only the tenth (index
        // 9) is nice_blue, and with fewer bars none is.
        set.setColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.graphColor))
        set.addColor(resources.getColor(R.color.nice_blue))
        // 매개변수로 색상을 넣으면 색상변경 가능!!
        chart.setData(data)
        chart.setScaleEnabled(false) //두손가락, 더블탭 확대 기능

        chart.setTouchEnabled(false) //하나 손가락 터치 지원
        // 범례 숨김
        val legend = chart.legend
        legend.isEnabled = false

        chart.isDragEnabled = false //드래그 가능여부
        chart.setDrawValueAboveBar(false) //값을 막대그래프 위에
        chart.setDoubleTapToZoomEnabled(false) // 더블탭 확대 x

        chart.setPinchZoom(false) // 두손가락
        chart.isSelected = false //선택 x

        chart.xAxis.mLabelWidth = 7

        chart.axisLeft.setDrawAxisLine(false) //왼쪽 수직선

        val rightAxis = chart.getAxisRight()
        rightAxis.setEnabled(false)

        val leftAxis = chart.getAxisLeft()
        // The left axis is fixed to 0–100 so bars read as percentages and their heights compare
        // across sessions.
        leftAxis.axisMinimum = 0f
        leftAxis.axisMaximum = 100f
        rightAxis.axisMinimum = 0f
        rightAxis.axisMaximum = 0f
        chart.xAxis.setDrawGridLines(false)

        val xAxis = chart.xAxis
        // Granularity 1 with one label per stat keeps each label under its own bar;
        // IndexAxisValueFormatter maps x value i to labels[i].
        xAxis.setGranularity(1f)
        xAxis.labelCount = pastStatList.size
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        val description = chart.description
        description.isEnabled = false
        chart.setDrawBarShadow(false)

        val layoutManager = MyCustomLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        sentenceRecyclerview?.layoutManager = layoutManager

        // The activity is cast back to this type because the decoration and adapter call
        // convertDpToPx and set reviewQuizDialog on it.
        val activity = this.activity as QuizResultActivity
        // itemCount is captured once; the decoration compares positions against it, not against
        // the adapter's live count.
        sentenceRecyclerview.addItemDecoration(MarginItemDecoration(context, activity, quizList.size))

        val sentenceAdapter = SentenceAdapter(context, activity, quizList, quizUserAnswerList)
        sentenceRecyclerview.adapter = sentenceAdapter

        // Uses the same exact-match rule as SentenceAdapter.getItemViewType, so the score and the
        // row layouts agree; change both together.
        for(i in 0..quizList.size-1){
            val focusSub = quizList[i].focusSub
            if(focusSub.koreanSub.equals(quizUserAnswerList[i])){
                correctCount++
            }
        }

        // Truncates to a whole percent: 7 of 9 gives 77.77…, shown as 77.
        correctScoreText.setText(((correctCount.toFloat() / quizList.size.toFloat())*100).toInt().toString())

        val nowMillis = Date().time
        val finishQuizElapsedTime = nowMillis - firstQuizStartDate
        var elapsedTime = Timestamp(finishQuizElapsedTime)
        // The duration is formatted as a UTC time, so 83,250 ms shows as 01:23.250.
        val formatter = SimpleDateFormat("mm:ss.SSS")
        // 경과 시간이므로 시간대 보정 없이 표시한다.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val formattedElapsedTime = formatter.format(elapsedTime)

        takeTimeText.setText(formattedElapsedTime)
        Log.d("dateCheck",formattedElapsedTime)

        // The dialog is only dismissed while the activity is still running, which leaves a window
        // that is being torn down alone.
        if(!activity.isFinishing) {
            loadingDialog?.dismiss()
        }
    }

    @UiThread
    open fun showRetryDialog() {
        if(!activity.isFinishing) {
            loadingDialog?.dismiss()
        }

        // Not cancellable, so the only way out is the retry button, which calls getPastResult
        // again.
        SDAlertDialog.getRetryDialog(
            context,
            R.string.app_name,
            R.string.network_connection_error_msg,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    getPastResult()
                    dialog.dismiss()
                }
            }
        )
            .setCancelable(false)
            .show()
    }

    /**
     * Lists every quiz item with the user's answer, picking a correct or incorrect row layout per
     * item; tapping a row opens a ReviewQuizDialog for that item.
     */
    class SentenceAdapter(
        val context: Context, val activity: QuizResultActivity,
        val videoList: ArrayList<ObjectVideo>,
        val userAnswerList: ArrayList<String>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The view type comes from comparing the answer at this position with koreanSub, so both
         * lists must cover every position.
         */
        override fun getItemViewType(position: Int): Int {
            val focusSub = videoList[position].focusSub
            if(focusSub.koreanSub.equals(userAnswerList[position])){
                return QUIZ_CORRECT_ANSWER
            }else{
                return QUIZ_INCORRECT_ANSWER
            }
        }

        /**
         * Both holder classes find the same view ids; they are separate so that the cast in
         * onBindViewHolder matches the layout inflated for that type.
         */
        class CorrectSentenceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val wholeLayout: RelativeLayout = itemView.findViewById(R.id.whole_layout)
            val quizNum = itemView.findViewById<TextView>(R.id.quiz_result_num)
            val userAnswer = itemView.findViewById<TextView>(R.id.user_answer_text)
            val checkAnswerImage = itemView.findViewById<ImageView>(R.id.check_answer_image)
            val textLayout = itemView.findViewById<RelativeLayout>(R.id.text_layout)
        }

        class IncorrectSentenceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val wholeLayout: RelativeLayout = itemView.findViewById(R.id.whole_layout)
            val quizNum = itemView.findViewById<TextView>(R.id.quiz_result_num)
            val userAnswer = itemView.findViewById<TextView>(R.id.user_answer_text)
            val checkAnswerImage = itemView.findViewById<ImageView>(R.id.check_answer_image)
            val textLayout = itemView.findViewById<RelativeLayout>(R.id.text_layout)
        }

        /**
         * Inflates the row layout that matches the type returned by getItemViewType.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            if (viewType == QUIZ_CORRECT_ANSWER) {
                val cell = LayoutInflater.from(context)
                    .inflate(R.layout.items_quiz_correct_holder, parent, false)
                // Overrides the inflated params with wrap-content in both directions, so the row
                // is only as wide as its content.
                cell.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                return CorrectSentenceViewHolder(cell)
            } else{
                val cell = LayoutInflater.from(context)
                    .inflate(R.layout.items_quiz_incorrect_holder, parent, false)
                cell.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                return IncorrectSentenceViewHolder(cell)
            }
        }

        fun convertDpToPx(context: Context, dp: Float): Float {
            return dp * context.resources.displayMetrics.density
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if(holder.itemViewType == QUIZ_CORRECT_ANSWER){
                (holder as CorrectSentenceViewHolder).quizNum.setText((position+1).toString())

                // Spaces become no-break spaces (U+00A0), so the TextView does not break the line
                // at them.
                holder.userAnswer.setText(userAnswerList[position].replace(" ","\u00A0"))

                // Each click builds a new ReviewQuizDialog and stores it on the activity, passing
                // the item's koreanSub, its videoUrl, and vpos and vend converted to floats.
                holder.wholeLayout.setOnClickListener(){
                    activity.reviewQuizDialog = ReviewQuizDialog(context)
                    if(activity.reviewQuizDialog!= null) {
                        activity.reviewQuizDialog?.setReviewQuizDialog(context, videoList[position].focusSub.koreanSub, videoList[position].videoUrl, videoList[position].focusSub.vpos.toFloat(), videoList[position].focusSub.vend.toFloat())
                        activity.reviewQuizDialog?.setCancelable(false)
                        activity.reviewQuizDialog?.show()
                    }
                }
            }else{
                (holder as IncorrectSentenceViewHolder).quizNum.setText((position+1).toString())

                holder.userAnswer.setText(userAnswerList[position].replace(" ","\u00A0"))

                // Opens the same review dialog as a correct row; only the row layout differs.
                holder.wholeLayout.setOnClickListener(){
                    activity.reviewQuizDialog = ReviewQuizDialog(context)
                    if(activity.reviewQuizDialog!= null) {
                        activity.reviewQuizDialog?.setReviewQuizDialog(context, videoList[position].focusSub.koreanSub, videoList[position].videoUrl, videoList[position].focusSub.vpos.toFloat(), videoList[position].focusSub.vend.toFloat())
                        activity.reviewQuizDialog?.setCancelable(false)
                        activity.reviewQuizDialog?.show()
                    }
                }
            }

        }
    }

    /**
     * The close icon arrives as android.R.id.home. Like onBackPressed, it records alreadyQuiz in
     * quizPref before finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                var sharedPreferences: SharedPreferences? = activity?.getSharedPreferences("quizPref", Context.MODE_PRIVATE)
                var editor: SharedPreferences.Editor? = sharedPreferences?.edit()
                editor?.putBoolean("alreadyQuiz",true)
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so finish() does not wait on the write.
                editor?.apply()
                finish();

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Multiplies by the screen density: 10 dp at density 2.0 gives 20 px.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Adds vertical spacing between answer rows, with extra space at both ends of the list.
     */
    class MarginItemDecoration(private val context: Context, private val activity: QuizResultActivity, private val itemCount: Int) : RecyclerView.ItemDecoration() {

        /**
         * Every row gets 10 dp above; the first row gets 20 dp above instead, and the last row
         * gets 20 dp below. At density 2.0 that is 20 px, 40 px and 40 px. A list with one item
         * gets both end margins.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = activity.convertDpToPx(context, 10f).toInt()

            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = activity.convertDpToPx(context, 20f).toInt()
            }
            if (parent.getChildAdapterPosition(view) == itemCount - 1) {
                outRect.bottom = activity.convertDpToPx(context, 20f).toInt()
            }
        }
    }

    /**
     * Skips super.onBackPressed and calls finish() directly after saving alreadyQuiz, so back
     * always closes this screen.
     */
    override fun onBackPressed() {
        var sharedPreferences: SharedPreferences? = activity?.getSharedPreferences("quizPref", Context.MODE_PRIVATE)
        var editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        editor?.putBoolean("alreadyQuiz",true)
        editor?.apply()
        finish();
    }
}

/**
 * View type values returned by getItemViewType; they only need to differ from each other.
 */
const val QUIZ_CORRECT_ANSWER = 0
const val QUIZ_INCORRECT_ANSWER = 1
