/*
 * Shows the Step2 screen for one video: a vertical list of subtitle lines, where an opened row
 * plays a looping clip of that line in an embedded YouTube player and lists its dictionary
 * entries. The caller passes in the video, the focus sentence and the subtitle list as extras.
 * afterView sets up the toolbar and bookmark icon, then setLayout builds the list, reports the
 * stage when stageLevel is below 2, and may show a tutorial overlay. Bookmark and stage requests
 * run off the UI thread through OkHttp, and the bookmark reply comes back through @UiThread
 * methods. The adapter opens one row at a time, tracked by expandedRows and lastPosition, and
 * onPause pauses every player in its playerList.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.branovio.seodang.ObjectModel.ObjectFocusSub
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.ActivityManager
import com.branovio.seodang.util.ContentsUseLog
import com.branovio.seodang.util.MyCustomLayoutManager
import com.branovio.seodang.util.SDAlertDialog
import com.branovio.seodang.util.SDToolbarActivity
import com.branovio.seodang.util.UseTimeManage
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmField
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.androidannotations.api.UiThreadExecutor
import org.json.JSONException
import org.json.JSONObject

@EActivity(R.layout.activity_detail_subtitle)
class DetailSubTitleActivity : AppCompatActivity() {
    val TAG = "DetailSubTitleActivity"
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * The activity is added to this manager in afterView and removed in onDestroy.
     */
    internal lateinit var learningAM : ActivityManager

    @Extra
    @JvmField final var videoId = 0
    /**
     * This is the starting bookmark state. After that, only updateBookmarkState changes it, using
     * the server's reply rather than the tap itself.
     */
    @Extra @JvmField final var isBookmark = false
    @Extra @JvmField final var youtubeVideoId = ""
    /**
     * focusStartTime, focusEndTime, focusKoreanSub and focusVB are not used on this screen;
     * clickNextButton passes them on to the quiz.
     */
    @Extra @JvmField final var focusStartTime = 0.0
    @Extra @JvmField final var focusEndTime = 0.0
    @Extra @JvmField final var focusKoreanSub = ""
    @Extra @JvmField final var focusVB = ""
    @Extra @JvmField final var subtitleLink = ""
    /**
     * A value below 2 triggers setStageState. After a JSON reply it becomes 2, and clickNextButton
     * forwards whatever value it holds at the tap.
     */
    @Extra @JvmField final var stageLevel = 0

    @Extra
    @JvmField final var currentSubTitleObjectList : ArrayList<ObjectFocusSub> = ArrayList<ObjectFocusSub>()

    /**
     * After setLayout this refers to the same list object as currentSubTitleObjectList, not a
     * copy.
     */
    internal var detailSubTitleObjectList : ArrayList<ObjectFocusSub> = ArrayList<ObjectFocusSub>()

    @ViewById(R.id.toolbar_bookmark_icon) internal lateinit var toolbarIcon : ImageView
    @ViewById(R.id.sd_toolbar_title) internal lateinit var toolbarTitle : RelativeLayout

    @ViewById(R.id.detail_subtitle_recyclerview) lateinit var detailSubTitleRecyclerView : RecyclerView

    @ViewById(R.id.tutorial_background_layout) lateinit var tutorialBackgroundLayout : View
    @ViewById(R.id.close_tutorial_layout) lateinit var closeTutorialImage : RelativeLayout
    @ViewById(R.id.tutorial_next_image) lateinit var nextStepTutorialImage : ImageView
    @ViewById(R.id.detail_tutorial_image) lateinit var detailTutorialImage : ImageView
    @ViewById(R.id.detail_next_button) lateinit var nextButton : TextView

    @AfterViews fun afterView() {
        context = this
        activity = this
        learningAM = ActivityManager.getInstance()
        learningAM.addActivity(activity)

        // Centers the custom title in the toolbar and keeps it 10 px from the right edge.
        val toolbarLayoutParam = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT)
        toolbarLayoutParam.gravity = Gravity.CENTER
        toolbarLayoutParam.rightMargin = 10
        toolbarTitle.layoutParams = toolbarLayoutParam

        // A tap asks the server for the opposite state. The icon changes only when
        // updateBookmarkState receives the server's answer.
        toolbarIcon.setOnClickListener {
            setBookMark(!isBookmark)
            Log.d("test", "clickTest")
        }

        if (isBookmark) {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark_f)
        } else {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark)
        }

        var sdToolbar = SDToolbarActivity.getToolbar(activity)
        if (sdToolbar != null) {
            setActionBar(sdToolbar.getToolbar())
            sdToolbar.setToolbarTitle("Step2", resources.getColor(R.color.main_content_korean_text_color))
            sdToolbar.setToolbarBackground(android.R.color.white)
        }

        var backIcon = resources.getDrawable(R.drawable.title_icon_back)
        // Replaces the action bar with the navigation toolbar that carries the back icon. Its
        // navigation tap closes the screen, as the home item and the back key also do.
        sdToolbar!!.getToolbarNavigation(backIcon).let { setActionBar(it) }
        if (getActionBar() != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setDisplayShowHomeEnabled(true)
            sdToolbar.toolbarNavigation.setNavigationOnClickListener {
                finish()
            }
        }

        // Runs last because it needs the context, activity and views assigned above.
        setLayout()
    }

    fun setLayout() {
        // Adds a 20 dp gap below each row; see MarginItemDecoration.
        detailSubTitleRecyclerView.addItemDecoration(MarginItemDecoration(20, context))
        // onBindViewHolder casts the layout manager back to MyCustomLayoutManager to scroll an
        // opened row, so the type must stay the same.
        val layoutManager = MyCustomLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        detailSubTitleRecyclerView.layoutManager = layoutManager

        detailSubTitleObjectList = currentSubTitleObjectList

        // Only a stage below 2 is reported. The request runs on a background thread, so the list
        // is built without waiting for it.
        if (stageLevel < 2) {
            setStageState()
        }

        setSubTitleData()
    }

    /**
     * Runs off the UI thread and sends val "2" for this videoId with the saved token. A network
     * failure or a reply that is not JSON is only logged, and stageLevel stays as passed in. Any
     * reply that parses as JSON, whatever its content, sets stageLevel to 2.
     */
    @Background
    fun setStageState() {
        var body = HashMap<String, Any>()
        body.put("val", "2")
        // Reloads the shared UserInfo.mToken from the token preferences before each request is
        // built.
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")

        val request = ServerApiManagerClass.setVideoStageState(ServerApiManagerClass.ServerApi.VIDEO, body, UserInfo.mToken, videoId.toString())
        val clientBuilder = OkHttpClient.Builder()
        // Reads and writes give up after 30 seconds, which arrives in onFailure.
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(30L, TimeUnit.SECONDS)

        val client = clientBuilder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body()!!.string()
                    val jsonObject = JSONObject(body)

                    Log.d("setStage", jsonObject.toString())
                    stageLevel = 2
                } catch (e : JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Attaches the adapter on the UI thread. The tutorial flag defaults to true, so the first
     * visit shows the overlay and makes the next button unclickable until closeTutorial clears the
     * flag.
     */
    @UiThread
    fun setSubTitleData() {
        detailSubTitleAdapter = DetailSubTitleAdapter(context, activity, detailSubTitleObjectList, youtubeVideoId, detailSubTitleRecyclerView)
        detailSubTitleRecyclerView.animation = null
        detailSubTitleRecyclerView.adapter = detailSubTitleAdapter
        var subtitleFlag = activity.getSharedPreferences("subtitleFlag", Context.MODE_PRIVATE).getBoolean("subtitleFlag", true)

        if (subtitleFlag) {
            showFirstDialog()
            nextButton.isClickable = false
        }
    }

    /**
     * Shows the four tutorial views and raises three of them in front of the list. The background
     * is made clickable so it takes taps while the overlay is up.
     */
    @UiThread
    fun showFirstDialog() {
        tutorialBackgroundLayout.visibility = View.VISIBLE
        nextStepTutorialImage.visibility = View.VISIBLE
        closeTutorialImage.visibility = View.VISIBLE
        detailTutorialImage.visibility = View.VISIBLE
        tutorialBackgroundLayout.isClickable = true

        nextStepTutorialImage.bringToFront()
        closeTutorialImage.bringToFront()
        detailTutorialImage.bringToFront()
    }

    /**
     * Runs off the UI thread and sends the requested state as "true" or "false". On success, the
     * server's "marked" field decides the stored state and icon, even if it differs from the
     * request. A network failure offers a retry unless the screen is finishing. A reply that is
     * not JSON is only logged.
     */
    @Background
    fun setBookMark(bookmark : Boolean) {
        var body = HashMap<String, Any>()
        body.put("val", bookmark.toString())
        UserInfo.mToken = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "")

        val request = ServerApiManagerClass.setChangeBookmark(ServerApiManagerClass.ServerApi.VIDEO, body, UserInfo.mToken, videoId.toString())
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(30L, TimeUnit.SECONDS)

        val client = clientBuilder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                if (!activity.isFinishing) {
                    showRetryDialog(0, bookmark)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body()!!.string()
                    val jsonObject = JSONObject(body)
                    val isBookMarked = jsonObject.getBoolean("marked")
                    updateBookmarkState(isBookMarked)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * phase chooses what the button repeats: 0 resends the bookmark request with the same value,
     * and any other value only closes the dialog. The dialog is not cancelable, so the user must
     * press its button.
     */
    @UiThread
    fun showRetryDialog(phase : Int, bookmark : Boolean) {
        var alertDialog = SDAlertDialog.getRetryDialog(context, R.string.app_name, R.string.network_connection_error_msg, object:
            DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (phase == 0) setBookMark(bookmark)
                dialog.dismiss()
            }
        }).setCancelable(false)

        alertDialog.show()
    }

    /**
     * Stores the server's state so the next tap requests its opposite, then shows the filled or
     * the empty icon.
     */
    @UiThread
    fun updateBookmarkState(isBookMarked : Boolean) {
        isBookmark = isBookMarked
        if (isBookmark) {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark_f)
        } else {
            toolbarIcon.setImageResource(R.drawable.bottom_icon_bookmark)
        }
    }

    /**
     * Saves the flag as false, so setSubTitleData does not show the overlay on later visits. It
     * also hides the overlay and makes the next button clickable again.
     */
    @Click(R.id.close_tutorial_layout)
    fun closeTutorial() {
        var subTitleFlagEditor = activity.getSharedPreferences("subtitleFlag", Context.MODE_PRIVATE).edit()
        subTitleFlagEditor.putBoolean("subtitleFlag", false).apply()
        tutorialBackgroundLayout.visibility = View.GONE
        nextStepTutorialImage.visibility = View.GONE
        closeTutorialImage.visibility = View.GONE
        detailTutorialImage.visibility = View.GONE
        nextButton.isClickable = true
    }

    /**
     * Starts the quiz with the focus sentence, video ids and current stageLevel. The focus times
     * are passed under the names startTime and endTime.
     */
    @Click(R.id.detail_next_button)
    fun clickNextButton() {
        QuizActivity_.intent(context)
            .focusKoreanSub(focusKoreanSub)
            .youtubeVideoId(youtubeVideoId)
            .focusVB(focusVB)
            .startTime(focusStartTime)
            .endTime(focusEndTime)
            .videoId(videoId)
            .stageLevel(stageLevel)
            .start()
    }

    /**
     * Set in setSubTitleData and read in onPause; it stays null until the adapter is created.
     */
    var detailSubTitleAdapter : DetailSubTitleAdapter? = null
    /**
     * getItemViewType returns the position, so every row is its own view type. onCreateViewHolder
     * is therefore called for each row, and its viewType is that row's index, which the click
     * handler uses to pick the row to open or close.
     */
    class DetailSubTitleAdapter(val context : Context, val activity : Activity, val subTitleList : ArrayList<ObjectFocusSub>, val youtubeVideoId: String, val detailSubTitleRecyclerView : RecyclerView)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds one flag per row, sized when the adapter is built. Rows added to the list later
         * have no flag, so indexing them fails.
         */
        var expandedRows = BooleanArray(subTitleList.size)
        /**
         * The row tapped most recently, whether opened or closed. It is rebound on the next tap,
         * and it is the row whose player onReady and onStateChange let play.
         */
        var lastPosition : Int = 0
        /**
         * Holds the player ready for each position. It is filled in onReady, emptied of a row
         * that collapses, and onPause walks it to pause every player.
         */
        var playerList : MutableMap<Int, YouTubePlayer> = HashMap()
        /**
         * Each row tap, whether it opens or closes a row, loads the stored count, adds one and
         * saves it.
         */
        var cuseLog: ContentsUseLog = ContentsUseLog(context)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = LayoutInflater.from(context).inflate(R.layout.items_subtitle_detail, parent, false)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val holder = DetailSubTitleViewHolder(view)
            holder.itemView.layoutParams = layoutParams

            // The Korean line is capped at the screen width minus 80.5 dp, which leaves room for
            // the play icon. Example: a screen 1080 px wide at density 3.0 gives 1080 − 241.5 =
            // 838.5, truncated to 838 px.
            var display = activity.windowManager.defaultDisplay
            var metrics = DisplayMetrics()
            display.getMetrics(metrics)

            var width = metrics.widthPixels
            holder.detailKoreanSubTitle.maxWidth = (width - convertDpToPx(context, 80.5f)).toInt()

            // The play icon is added in code: 22 dp square, 5 dp to the right of the Korean line
            // and centered vertically.
            val startPlayBtn = ImageView(context)
            val playBtnParams = RelativeLayout.LayoutParams(
                convertDpToPx(context, 22f).toInt(),
                convertDpToPx(context, 22f).toInt()
            )
            playBtnParams.leftMargin = convertDpToPx(context, 5f).toInt()
            playBtnParams.addRule(RelativeLayout.RIGHT_OF, R.id.detail_korean_subtitle)
            playBtnParams.addRule(RelativeLayout.CENTER_VERTICAL)
            startPlayBtn.setImageDrawable(context.getDrawable(R.drawable.list_btn_play))
            startPlayBtn.layoutParams = playBtnParams
            holder.detailKoreanSubtitleLayout.addView(startPlayBtn)

            // Tapping a closed row clears every flag, opens only this row, and rebinds both the
            // previous lastPosition and this row. Example: with row 1 open, tapping row 3 leaves
            // only index 3 set, rebinds rows 1 and 3, and sets lastPosition to 3. Tapping an open
            // row clears only its own flag.
            holder.itemView.setOnClickListener {
                Log.e("onClick", "onClick: $viewType")
                cuseLog.loadSubCount()
                cuseLog.plusSubCount()
                cuseLog.saveSubCount()
                if (holder.hiddenLayout.visibility == View.GONE) {
                    // Copies the holder's flag, which binding and player events maintain, onto the
                    // row view.
                    holder.itemView.isClickable = holder.isClickable
                    for (index in expandedRows.indices) {
                        expandedRows[index] = false
                    }
                    expandedRows[viewType] = true

                    notifyItemChanged(lastPosition)
                    notifyItemChanged(viewType)
                    lastPosition = viewType
                } else {
                    holder.itemView.isClickable = holder.isClickable
                    expandedRows[viewType] = false
                    notifyItemChanged(lastPosition)
                    notifyItemChanged(viewType)
                    lastPosition = viewType
                }
            }
            return holder
        }

        /**
         * Multiplies dp by the screen density. Example: 22 dp at density 2.0 is 44 px.
         */
        fun convertDpToPx(context: Context, dp: Float): Float {
            val r = context.resources
            val px = dp * r.displayMetrics.density
            return px
        }

        override fun getItemCount(): Int {
            return subTitleList.size
        }

        /**
         * Every bind creates a new player view and listener. An expanded row installs the player,
         * and a collapsed row releases it. The listener captures position, so its callbacks always
         * refer to this row.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val sHolder = holder as DetailSubTitleViewHolder

            val playerListener = object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    Log.e("viewp", "onReady: $position" )
                    // Starts the clip at the subtitle's vpos.
                    youTubePlayer.loadVideo(youtubeVideoId, subTitleList[position].vpos.toFloat());
                    // If a player is already stored for this row, it is dropped and stops
                    // receiving this listener, so the map keeps only the newest player per row.
                    if (playerList.containsKey(position)) {
                        playerList.remove(position)?.removeListener(this)
                    }
                    playerList[position] = youTubePlayer
                    // Pauses every stored player and starts only the one stored for lastPosition.
                    for ((k, v) in playerList) {
                        v.pause()
                        if (k == lastPosition) {
                            v.play()
                        }
                    }
                    sHolder.isClickable = true
                }

                override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                    super.onCurrentSecond(youTubePlayer, second)
                    Log.d("onCurrentSecond", "current second : " + second)

                    // Loops the line by jumping back to vpos once playback reaches vend. Example:
                    // vpos 12 and vend 15.5 repeat seconds 12 to 15.5.
                    if (second>=subTitleList[position].vend.toFloat()) {
                        youTubePlayer.seekTo(subTitleList[position].vpos.toFloat())
                        youTubePlayer.play()
                    }
                }

                override fun onError(
                    youTubePlayer: YouTubePlayer,
                    error: PlayerConstants.PlayerError
                ) {
                    super.onError(youTubePlayer, error)
                    Log.d("youtubeerror", "error message $error")
                }

                override fun onStateChange(
                    youTubePlayer: YouTubePlayer,
                    state: PlayerConstants.PlayerState
                ) {
                    super.onStateChange(youTubePlayer, state)
                    Log.d("playerState", "state -> $state")
                    // While the video has not started, the row ignores taps. Every stored player
                    // is paused; the one for lastPosition plays again, and the others lose this
                    // listener.
                    if (state == PlayerConstants.PlayerState.UNSTARTED) {
                        sHolder.playerState = "unstarted"
                        sHolder.itemView.isClickable = false
                        sHolder.isClickable = false
                        for ((k, v) in playerList) {
                            v.pause()
                            if (k == lastPosition) {
                                v.play()
                            } else v.removeListener(this)
                        }
                    }
                    // Playback makes the row clickable again so it can be closed.
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        sHolder.itemView.isClickable = true
                        sHolder.playerState = "playing"
                    }
                }
            }
            sHolder.isClickable = true
            // Replacing spaces with non-breaking spaces keeps the Korean line from wrapping at its
            // spaces.
            sHolder.detailKoreanSubTitle.text =
                subTitleList[position].koreanSub.replace(" ", "\u00A0")
            sHolder.detailPronunciationSubTitle.text = subTitleList[position].koreanVB.toString()
            sHolder.detailEnglishSubTitle.text = subTitleList[position].globalSub.toString()

            val playerView = YouTubePlayerView(context)
            val dictView = TextView(context)


            if (expandedRows[position]) {
                // Scrolls the opened row to the top twice: once as a task on the UI thread and
                // once directly below.
                UiThreadExecutor.runTask("", Runnable {
                    val layoutManager =
                        detailSubTitleRecyclerView.layoutManager as MyCustomLayoutManager
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }, 0L)
                // The row ignores taps until its new player reaches the playing state.
                sHolder.itemView.isClickable = false
                sHolder.isClickable = false

                // The hidden area becomes visible in a posted task, which runs after this bind
                // returns.
                sHolder.hiddenLayout.post {
                    sHolder.hiddenLayout.visibility = View.VISIBLE
                }
                sHolder.isVisible = true
                (sHolder.hiddenLayout.getChildAt(0) as? YouTubePlayerView)?.release()
                sHolder.hiddenLayout.removeAllViews()

                // Every player control is hidden; tapping the row is the only interaction.
                playerView.playerUiController.showSeekBar(false)
                playerView.playerUiController.showCurrentTime(false)
                playerView.playerUiController.showBufferingProgress(false)
                playerView.playerUiController.showDuration(false)
                playerView.playerUiController.showFullscreenButton(false)
                playerView.playerUiController.showMenuButton(false)
                playerView.playerUiController.showPlayPauseButton(false)
                playerView.playerUiController.showYouTubeButton(false)
                playerView.addYouTubePlayerListener(playerListener)

                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.topMargin = 20
                playerView.layoutParams = params
                sHolder.hiddenLayout.addView(playerView)

                // Joins the dictionary entries as "title: desc" pairs separated by ", ", with no
                // separator after the last one. Example: two entries give "a: x, b: y"; with no
                // entries the text is blank.
                var dictsText = ""
                for (z in 0 until subTitleList[position].dictsList.size) {
                    val dict = subTitleList[position].dictsList[z]
                    if (z ==  subTitleList[position].dictsList.size-1) {
                        dictsText += dict.title + ": " + dict.desc
                    } else {
                        dictsText += dict.title + ": " + dict.desc + ", "
                    }
                }

                val textViewParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewParams.topMargin = 20
                dictView.layoutParams = textViewParams

                dictView.text = dictsText
                sHolder.hiddenLayout.addView(dictView)

                sHolder.detailKoreanSubTitle.setTextColor(context.resources.getColor(R.color.subtitle_current_korean_text_color))
                // 클릭해서 열렸을 때는 선택 들어간 색상 표시
                var layoutManager =
                    detailSubTitleRecyclerView.layoutManager as MyCustomLayoutManager
                layoutManager.scrollToPositionWithOffset(position, 0)
            } else {
                // A collapsed row keeps no player. The one just created is released, and on the
                // next frame the row's open player is released and the hidden area cleared and
                // hidden.
                playerView.removeYouTubePlayerListener(playerListener)
                playerView.release()

                sHolder.hiddenLayout.post {
                    (sHolder.hiddenLayout.getChildAt(0) as? YouTubePlayerView)?.release()
                    playerList.remove(position)
                    sHolder.hiddenLayout.removeAllViews()
                    sHolder.hiddenLayout.visibility = View.GONE
                    sHolder.isClickable = true

                    sHolder.isVisible = false

                    sHolder.itemView.isClickable = sHolder.isClickable
                    sHolder.detailKoreanSubTitle.setTextColor(context.resources.getColor(R.color.subtitle_korean_text_color))
                }
            }
            // This checks the visibility from before the posted tasks above run. If the area is
            // shown, the row is clickable only while its player is "playing"; if hidden, any
            // player still stored for this row is paused.
            if (sHolder.hiddenLayout.visibility == View.VISIBLE) {
                sHolder.isClickable = sHolder.playerState == "playing"
            } else {
                playerList[position]?.pause()
            }


            // The row view takes whatever value the holder's flag has at the end of the bind.
            sHolder.itemView.isClickable = sHolder.isClickable
        }

        /**
         * Making each position its own view type is how onCreateViewHolder receives a row index.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * isClickable is the row's own tap flag, copied onto itemView after binds and taps.
         * playerState holds "unstarted" or "playing", as set by the player listener.
         */
        class DetailSubTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val detailItemLayout = itemView.findViewById<RelativeLayout>(R.id.detail_item_layout)
            val detailSubtitleLayout = itemView.findViewById<LinearLayout>(R.id.detail_subtitle_layout)
            val detailKoreanSubtitleLayout = itemView.findViewById<RelativeLayout>(R.id.korean_subtilte_layout)
            val detailKoreanSubTitle = itemView.findViewById<TextView>(R.id.detail_korean_subtitle)
            val detailPronunciationSubTitle = itemView.findViewById<TextView>(R.id.detail_pronunciation_subtitle)
            val detailEnglishSubTitle = itemView.findViewById<TextView>(R.id.detail_english_subtitle)
            val hiddenLayout = itemView.findViewById<LinearLayout>(R.id.detail_subtitle_hidden_layout)
            var isClickable = true
            var isVisible = false
            var playerState=""

            /**
             * Rows start collapsed until a bind opens them.
             */
            init {
                hiddenLayout.visibility = View.GONE
            }
        }

    }

    /**
     * Puts a gap of space dp below every row, converted to pixels on each call. Example: 20 dp at
     * density 2.75 is 55 px.
     */
    class MarginItemDecoration(private val space: Int, val context: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.bottom = convertDpToPx(context, space.toFloat()).toInt()
        }

        fun convertDpToPx(context: Context, dp: Float): Float {
            val r = context.resources
            return dp * r.displayMetrics.density
        }
    }

    /** 좌측 상단 홈버튼 클릭 시 처리 */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item closes the screen; any other item goes to the default handling.
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    /**
     * The back key closes this screen directly.
     */
    override fun onBackPressed() {
        finish()
    }


    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Starts the Step2 timer. onPause stops it together with videoId, so each period the
        // screen is in the foreground is timed.
        UseTimeManage.getInstance().setStartMilli("Step2")
    }

    override fun onPause() {
        super.onPause()
        // Pauses every player the adapter holds, so no clip keeps playing after the screen leaves
        // the foreground.
        detailSubTitleAdapter?.let {
            if (it.playerList != null) {
                for (player in it.playerList.values) {
                    player.pause()
                }
            }
        }
        UseTimeManage.getInstance().setEndMilli("Step2", videoId)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the entry that afterView added to the activity manager.
        learningAM.removeActivity(activity)
    }
}
