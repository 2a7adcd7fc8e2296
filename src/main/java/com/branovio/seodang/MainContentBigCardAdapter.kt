/*
 * Shows a list of video cards, each with a thumbnail and one text block holding a Korean subtitle
 * above a global subtitle, and routes taps to sign-in, payment or a one-time trial dialog. setList
 * stores the items and picks the entry with the longest combined subtitle. onCreateViewHolder then
 * sizes every card's text area from that entry so the cards share one text height. Because
 * getItemViewType returns the position, each viewType equals a position, which sets the edge or
 * inner margins. The alreadyFreeTrialOver flag is shared by every card's click handler and decides
 * between the trial dialog and the payment dialog.
 */
package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import kotlin.math.ceil

/**
 * context inflates views and converts dp values; activity supplies the window's display width and
 * the text colors.
 */
class MainContentBigCardAdapter ( val context : Context,  val activity : Activity): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setList assigns the caller's list reference here rather than a copy.
     */
    var itemList = ArrayList<ObjectVideo>()
    /**
     * Index of the entry with the longest combined subtitle, written by setList and read by
     * onCreateViewHolder as the sizing template.
     */
    var maxLengthPosition = 0
    var itemHeight = 0

    /**
     * Set to true by the trial dialog's second button and back to false by the payment dialog's
     * button; one flag serves all cards.
     */
    var alreadyFreeTrialOver = false // 무료 체험 1회를 시행한 유저여부

    /**
     * The comparison is strict, so a tie keeps the earlier index: lengths 10, 25, 25 give
     * maxLengthPosition 1.
     */
    fun setList(dataList: ArrayList<ObjectVideo>){ // 받아온 아이템 set
        itemList = dataList

        var maxLength = 0
        for( i in 0 .. itemList.size - 1 ){ // 포지션 별로 최대 텍스트 길이를 조사합니다.
            // Counts characters, not rendered width; the pixel width is measured later in
            // onCreateViewHolder.
            val length = itemList[i].focusSub.koreanSub.length + itemList[i].focusSub.globalSub.length
            if( maxLength < length) {
                // 최대 텍스트의 양을 가진 포지션을 조사합니다. ( 카드뷰의 크기를 동일하게 유지하기 위해 아이템 뷰의 크기를 고정합니다 )
                maxLength = length
                maxLengthPosition = i
            }
        }
    }

    /**
     * Multiplies by the display density, so 20dp at density 3.0 gives 60px; callers truncate the
     * result with toInt().
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(context)
            .inflate(R.layout.items_big_card, parent, false)

        // 최대 텍스트의 크기를 기록해 놓습니다. ( 텍스트 뷰의 크기를 정하기 위함 )
        val tvK = view.findViewById<TextView>(R.id.bigContent_korean_subtitle)
        val tvE = view.findViewById<CTextView>(R.id.bigContent_english_subtitle)

        // Non-breaking spaces stop the text views from wrapping at word boundaries while they hold
        // the template text.
        tvK.text = itemList[maxLengthPosition].focusSub.koreanSub.replace(" ", "\u00A0")
        tvE.text = itemList[maxLengthPosition].focusSub.globalSub.replace(" ", "\u00A0")

        val disp = activity.windowManager.defaultDisplay
        var metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        var widthPixel = metrics.widthPixels


        // Line height is the font's bottom minus top; measureText gives the single-line width of
        // the unwrapped text.
        var fmk = tvK.paint.getFontMetrics()
        var mKWidth = tvK.paint.measureText(itemList[maxLengthPosition].focusSub.koreanSub)
        var kLineHeight = fmk.bottom - fmk.top

        var fme = tvE.paint.getFontMetrics()
        var mEWidth = tvE.paint.measureText(itemList[maxLengthPosition].focusSub.globalSub)
        var eLineHeight = fme.bottom - fme.top

        // The line count is the single-line width divided by the card width (screen minus 20dp),
        // rounded up, times the rounded line height. For example, a 1080px screen at density 3
        // leaves 1020px. A 2500px text then needs ceil(2.45) = 3 lines, and a 50.4px line height
        // gives 51 * 3 = 153px.
        val kLinesHeight = ceil(kLineHeight).toDouble() * ceil((mKWidth/(widthPixel-convertDpToPx(context, 20.0f)))).toDouble()
        val eLinesHeight = ceil(eLineHeight).toDouble() * ceil((mEWidth/(widthPixel-convertDpToPx(context, 20.0f)))).toDouble()

        // The card is the screen width minus 20dp, leaving room for the side margins set below.
        val itemLayoutParam = RelativeLayout.LayoutParams(widthPixel - convertDpToPx(context, 20.0f).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)

        // Here viewType is the adapter position. With 5 items, type 0 gets 10dp left and 2.5dp
        // right, type 4 the reverse, and types 1 to 3 get 2.5dp on both sides.
        if( viewType == 0){ // 최종 리스트 중 포지션이 0일 경우
            // 좌측마진에 큰 공간을 할당해서 현재 아이템이 거의 맨 좌측에 있게 됩니다.
            itemLayoutParam.leftMargin = convertDpToPx(context, 10.0f).toInt()
            itemLayoutParam.rightMargin = convertDpToPx(context, 2.5f).toInt()
        }
        else if(viewType == itemCount - 1 ){ // 최종 리스트 중 포지션 마지막일 경우
            // 우측마진에 큰 공간을 할당해서 현재 아이템이 거의 맨 우측에 있게 됩니다.
            itemLayoutParam.rightMargin = convertDpToPx(context, 10.0f).toInt()
            itemLayoutParam.leftMargin = convertDpToPx(context, 2.5f).toInt()
        }

        if( viewType > 0 && viewType < itemCount - 1)
        {
            itemLayoutParam.rightMargin = convertDpToPx(context, 2.5f).toInt()
            itemLayoutParam.leftMargin = convertDpToPx(context, 2.5f).toInt()
        }


        val holder = MyViewHolder(view)

        // holder.itemView is the inflated view, so the params land on the view itself.
        holder.itemView.layoutParams = itemLayoutParam

        // Height is the Korean lines plus the global lines plus one more global line height. It is
        // applied to koreanSubTitle because that view shows both texts through the spans set in
        // onBindViewHolder.
        val textLayoutParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((ceil(kLinesHeight)+ceil(eLinesHeight)+eLineHeight.toDouble()).toInt()))

        holder.koreanSubTitle.layoutParams = textLayoutParam

        tvE.visibility = View.GONE

        // This second holder wraps the same view, which already carries the layout params set
        // above.
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mHolder = holder as MyViewHolder

        // The click listeners capture this value and read the item at the position given when the
        // card was bound.
        var bindPos = position

        mHolder.itemLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {

                // 비로그인 유저 View 터치 시 로그인 빌드
                if(UserInfo.mUserId == ""){
                    // 현재 비로그인 상태인 경우
                    val intent = Intent("request_signin")
                    LocalBroadcastManager.getInstance(context). sendBroadcast(intent)
                }
                else if (alreadyFreeTrialOver){
                    // 무료 체험 1회를 이미 시행한 유저일 경우
                    val goToPaymentDialog= GoToPaymentDialog(context)

                    // The single button clears the trial flag, closes the dialog and broadcasts
                    // need_purchase; the dialog is made non-cancelable before it is shown.
                    goToPaymentDialog.setDialog(context,
                        View.OnClickListener {
                            alreadyFreeTrialOver = false
                            goToPaymentDialog.dismiss()

                            // 결제가 필요함을 알리는 브로드캐스트를 보냅니다.
                            val intent = Intent("need_purchase")
                            LocalBroadcastManager.getInstance(context). sendBroadcast(intent)

                        })
                    goToPaymentDialog.setCancelable(false)
                    goToPaymentDialog.show()
                }
                else
                {
                    // The first button opens the playback screen with this item's video, subtitle
                    // and timing fields. Only the second button sets alreadyFreeTrialOver, so
                    // afterwards a tap on any card opens the payment dialog.
                    val onceVideoDialog = OnceVideoDialog(context)

                    onceVideoDialog.setDialog(context,
                        View.OnClickListener {
                            //무료유저의 경우 1회 플레이를 누르면 영상 시청 페이지로 이동합니다.
                            PlayVideoWithSubtitleActivity_
                                .intent(context)
                                .youtubeVideoId(itemList[bindPos].videoUrl)
                                .focusKoreanSub(itemList[bindPos].focusSub.koreanSub)
                                .focusVB(itemList[bindPos].focusSub.koreanVB)
                                .subtitleLink(itemList[bindPos].subTitleLink)
                                .startTime(itemList[bindPos].startTime)
                                .endTime(itemList[bindPos].endTime)
                                .focusStartTime(itemList[bindPos].focusSub.vpos)
                                .focusEndTime(itemList[bindPos].focusSub.vend)
                                .videoId(itemList[bindPos].videoId)
                                .isBookmark(itemList[bindPos].isBookmark)
                                .stageLevel(itemList[bindPos].stage)
                                .start()

                            onceVideoDialog.dismiss()
                        },

                        View.OnClickListener {
                            alreadyFreeTrialOver = true
                            onceVideoDialog.dismiss()
                        })
                    onceVideoDialog.setCancelable(false)
                    onceVideoDialog.show()
                }
            }
        })

        // The thumbnail is center-cropped and then given 20px rounded corners, with a placeholder
        // drawable shown while it loads.
        val requestOptions = RequestOptions().transforms(
            CenterCrop(), RoundedCorners(20)
        )
        Glide.with(context).load(itemList[bindPos].videoThumbUrl).apply(requestOptions).placeholder(R.drawable.default_feed_image).into(mHolder.coverImageView)

        // Korean text spans [0, koreanSub.length) and the rest spans to the end, newline included.
        // For example, "abc" plus "de" gives length 6, with spans [0,3) and [3,6).
        // AbsoluteSizeSpan with false takes pixels, hence the dp conversions.
        val content = SpannableString(itemList[bindPos].focusSub.koreanSub +"\n"+itemList[bindPos].focusSub.globalSub)
        content.setSpan( AbsoluteSizeSpan(convertDpToPx(context, 20.0f).toInt(), false), 0, itemList[bindPos].focusSub.koreanSub.length, 0)
        content.setSpan( AbsoluteSizeSpan(convertDpToPx(context, 13.0f).toInt(), false), itemList[bindPos].focusSub.koreanSub.length, content.length, 0)
        content.setSpan( ForegroundColorSpan(activity.getResources().getColor(R.color.main_content_korean_text_color)), 0, itemList[bindPos].focusSub.koreanSub.length, 0) // span 적용
        content.setSpan( ForegroundColorSpan(activity.getResources().getColor(R.color.main_content_english_text_color)),itemList[bindPos].focusSub.koreanSub.length, content.length, 0) // span 적용
        content.setSpan( StyleSpan(Typeface.NORMAL), itemList[bindPos].focusSub.koreanSub.length, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mHolder.koreanSubTitle.text = content
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val coverImageView: CustomImage = itemView.findViewById(R.id.cover_imageview)
        val koreanSubTitle: TextView = itemView.findViewById(R.id.bigContent_korean_subtitle)
        val englishSubTitle: CTextView =itemView.findViewById(R.id.bigContent_english_subtitle)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.big_item_layout)

    }

    /**
     * Giving each position its own view type means RecyclerView reuses a card view only for the
     * same position, and onCreateViewHolder can read the type as a position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
