/*
 * Fills one horizontal row of small cards, each a thumbnail over a two-part subtitle. setList
 * finds the clip with the longest combined Korean and global subtitle, and onCreateViewHolder
 * sizes every card and its subtitle box from that clip's text, so setList must run before the list
 * is shown, and all cards get the same box height. A tap asks a signed-out user to sign in.
 * Otherwise it offers OnceVideoDialog, whose first button opens the player at this clip and whose
 * second sets alreadyFreeTrialOver, so the next tap offers GoToPaymentDialog, whose button
 * broadcasts "need_purchase".
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.branovio.seodang.Dialog.GoToPaymentDialog
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.statics.UserInfo
import com.branovio.seodang.util.CTextView
import com.branovio.seodang.util.CustomImage

class MainContentSmallCardAdapter(val context: Context, val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemList: ArrayList<ObjectVideo> = ArrayList()
    /**
     * Index of the longest subtitle pair; ties keep the first such clip, and a list whose pairs
     * are all empty leaves it as it was.
     */
    var maxLengthPosition : Int = 0
    /**
     * Shared by every card in this row: once a card's dialog sets it, a tap on any card of the row
     * offers payment until the payment button clears it.
     */
    var alreadyFreeTrialOver = false
    /**
     * Takes the caller's list itself, not a copy; the comparison adds the two lengths, so a clip
     * with 10 and 30 characters (40) beats one with 35 and 0.
     */
    fun setList(dataList: ArrayList<ObjectVideo>) {
        itemList = dataList
        // 자막 길이가 가장 긴 항목의 위치를 찾는다
        var maxLength = 0
        for(i in 0..itemList.size - 1) {
            if(maxLength < itemList[i].focusSub.koreanSub.length + itemList[i].focusSub.globalSub.length) {
                maxLength = itemList[i].focusSub.koreanSub.length + itemList[i].focusSub.globalSub.length
                maxLengthPosition = i
            }
        }
    }

    /**
     * Multiplies by the screen density; 10dp at density 3 is 30px.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Runs per view type, and since the type is the position, every card gets its own holder built
     * here; the text measured is always that of the longest clip.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.items_small_card, parent, false)
        val textView: TextView = view.findViewById(R.id.smallContent_korean_subtitle)
        val secondTextView: CTextView = view.findViewById(R.id.smallContent_english_subtitle)

        val wm = activity.getWindowManager()
        val d = wm.defaultDisplay
        // The default display's width is the screen width used for every size below.
        val metrics = DisplayMetrics()
        d.getMetrics(metrics)
        val screenWidth = metrics.widthPixels

        val fm = textView.paint.fontMetrics
        val textWidth = textView.paint.measureText(itemList[maxLengthPosition].focusSub.koreanSub)
        val textHeight = fm.bottom - fm.top
        val fm_secondTextView = secondTextView.paint.fontMetrics
        val textWidth_secondTextView = secondTextView.paint.measureText(itemList[maxLengthPosition].focusSub.globalSub)
        val textHeight_secondTextView = fm_secondTextView.bottom - fm_secondTextView.top

        // Line height times the number of lines the text wraps to across the subtitle's width,
        // half the screen width minus 30dp. For example, with a 1080px screen at density 3 and
        // 1400px of text, 1400 / 495 rounds up to 3 lines; at a 50px line height that gives 150px.
        val koreanLinesHeight = Math.ceil(textHeight.toDouble()) * Math.ceil((textWidth / ((screenWidth - convertDpToPx(context, 30f)) / 2)).toDouble())
        val globalLinesHeight = Math.ceil(textHeight_secondTextView.toDouble()) * Math.ceil((textWidth_secondTextView / ((screenWidth - convertDpToPx(context, 30f)) / 2)).toDouble())

        // Card width is half the screen less 50dp: at 1080px and density 3, (1080 - 150) / 2 =
        // 465px.
        val layoutParams = LinearLayout.LayoutParams(((screenWidth - convertDpToPx(context, 50f)) / 2).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = convertDpToPx(context, 20f).toInt()
        // Every card has a 20dp left and -20dp right margin, so between two cards they add to no
        // gap; the first card's left margin drops to 10dp and the last card's right margin becomes
        // 10dp.
        layoutParams.rightMargin = convertDpToPx(context, -20f).toInt()
        // viewType equals the position (see getItemViewType), so these two tests find the first
        // and last cards.
        if (viewType == 0) {
            layoutParams.leftMargin = convertDpToPx(context, 10f).toInt()
        }
        if (viewType == itemCount - 1) {
            layoutParams.rightMargin = convertDpToPx(context, 10f).toInt()
        }
        var viewholder = MyViewHolder(view)
        viewholder.itemView.layoutParams = layoutParams
        // Subtitle box height is the wrapped Korean lines plus the wrapped global lines plus four
        // more global line heights; with 150px, 60px and a 30px line that is 150 + 60 + 120 =
        // 330px.
        viewholder.koreanSubTitle.layoutParams = RelativeLayout.LayoutParams(((screenWidth - convertDpToPx(context, 30f)) / 2).toInt(), (Math.ceil(koreanLinesHeight) + Math.ceil(globalLinesHeight) + Math.ceil(textHeight_secondTextView.toDouble() * 4)).toInt())
        // The global subtitle view is hidden; onBindViewHolder writes both languages into the
        // Korean view.
        secondTextView.visibility = View.GONE

        // The layout params set above live on the inflated view, which this holder wraps as well.
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cardHolder: MyViewHolder = holder as MyViewHolder
        cardHolder.itemLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(UserInfo.mUserId == "") {
                    val intent = Intent("request_signin")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    return
                }
                if(alreadyFreeTrialOver) {
                    val eachListenOverDialog = GoToPaymentDialog(context)
                    if (eachListenOverDialog != null) {
                        eachListenOverDialog.setDialog(context, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // Clears the flag before asking for purchase, so the next tap
                                // offers the video dialog again.
                                alreadyFreeTrialOver = false
                                eachListenOverDialog.dismiss()
                                val intent = Intent("need_purchase")
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                            }
                        })
                        eachListenOverDialog.setCancelable(false)
                        eachListenOverDialog.show()
                    }
                } else {
                    val onceVideoChooseDialog = OnceVideoDialog(context)
                    if (onceVideoChooseDialog != null) {
                        onceVideoChooseDialog.setDialog(context, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // Starts the player at this clip's video, time range and focus
                                // subtitle, with its bookmark state and stage.
                                val intent_play = PlayVideoWithSubtitleActivity_.intent(context)
                                intent_play.youtubeVideoId(itemList[position].videoUrl).focusKoreanSub(itemList[position].focusSub.koreanSub).subtitleLink(itemList[position].subTitleLink)
                                    .focusVB(itemList[position].focusSub.koreanVB)
                                    .startTime(itemList[position].startTime).endTime(itemList[position].endTime)
                                    .focusStartTime(itemList[position].focusSub.vpos).focusEndTime(itemList[position].focusSub.vend)
                                    .videoId(itemList[position].videoId).isBookmark(itemList[position].isBookmark).stageLevel(itemList[position].stage)
                                    .start()
                                onceVideoChooseDialog.dismiss()
                            }
                        }, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The second button marks the free trial as used for this row.
                                alreadyFreeTrialOver = true
                                onceVideoChooseDialog.dismiss()
                            }

                        })
                        onceVideoChooseDialog.setCancelable(false)
                        if(!activity.isFinishing) onceVideoChooseDialog.show()
                    }
                }
            }
        })
        // Thumbnails are center-cropped and rounded by 20px, with a placeholder until loaded.
        val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(20))
        Glide.with(context).load(itemList[position].videoThumbUrl).apply(requestOptions)
            .placeholder(R.drawable.default_feed_image).into(cardHolder.coverImageView)

        // Korean line, newline, global line in one text; the newline falls in the second span
        // range.
        val content = SpannableString(itemList[position].focusSub.koreanSub + "\n" + itemList[position].focusSub.globalSub)
        // Sizes are dp turned into pixels and given with dip false: 15dp and 11dp become 45px and
        // 33px at density 3.
        content.setSpan(AbsoluteSizeSpan(convertDpToPx(context, 15f).toInt(), false), 0, itemList[position].focusSub.koreanSub.length, 0)
        content.setSpan(AbsoluteSizeSpan(convertDpToPx(context, 11f).toInt(), false), itemList[position].focusSub.koreanSub.length, content.length, 0)
        content.setSpan(ForegroundColorSpan(activity.resources.getColor(R.color.main_content_korean_text_color)), 0, itemList[position].focusSub.koreanSub.length, 0)
        content.setSpan(ForegroundColorSpan(activity.resources.getColor(R.color.main_content_english_text_color)), itemList[position].focusSub.koreanSub.length, content.length, 0)
        cardHolder.koreanSubTitle.text = content
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Returning the position makes every position its own view type, so holders are never shared
     * between cards and each keeps the margins chosen for it.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val coverImageView: CustomImage = itemView.findViewById(R.id.cover_imageview)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.small_item_layout)
        val koreanSubTitle: TextView = itemView.findViewById(R.id.smallContent_korean_subtitle)
        val englishSubTitle: CTextView = itemView.findViewById(R.id.smallContent_english_subtitle)
    }
}
