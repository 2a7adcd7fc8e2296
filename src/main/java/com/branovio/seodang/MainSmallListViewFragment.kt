/*
 * Shows a horizontal row of small cards backed by sample data. onCreate fills allSampleData with
 * five cards. onCreateView must run after that because it dereferences the list to decide whether
 * to attach the adapter. The inner adapter reads the same list on every bind and count, so
 * replacing allSampleData changes what later binds show. Each card shows its thumbnail and logs
 * its videoId when tapped.
 */
package com.branovio.seodang

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.branovio.seodang.util.CustomImage

class MainSmallListViewFragment : Fragment() {

    /**
     * Null until createDummyData runs; every reader here uses !! and so throws if it is still
     * null.
     */
    var allSampleData: ArrayList<ObjectMainSmallCard>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createDummyData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val mainView_category: View? = inflater.inflate(R.layout.seodang_contents_main_small, null)
        val mRecyclerView = mainView_category!!.findViewById<View>(R.id.small_cardview) as RecyclerView
        val tv = mainView_category.findViewById<View>(R.id.itemTitle) as TextView
        tv.text="태그 테스트"
        mRecyclerView.setHasFixedSize(true)
        val mLinearLayoutManager = LinearLayoutManager(activity)
        mLinearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        // With an empty list no adapter is attached, so the row stays blank instead of binding
        // items.
        if ((mRecyclerView != null) and (allSampleData!!.size > 0)) {
            mRecyclerView.adapter = myAdapter()
        }
        mRecyclerView.layoutManager = mLinearLayoutManager
        return mainView_category
    }

    /**
     * Looks up the cover image and click area once per created view, so each bind reuses them.
     */
    class MyViewHolder(itemView: View) : ViewHolder(itemView) {
        val coverImageView: CustomImage?
        val itemLayout: RelativeLayout?

        init {
            coverImageView = itemView.findViewById(R.id.cover_imageview)
            itemLayout = itemView.findViewById(R.id.small_item_layout)
        }
    }

    inner class myAdapter :
        RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val cardView: View = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.items_small_card, viewGroup, false)
            // Replaces the sizes from the XML so each card wraps its content along the horizontal
            // row.
            cardView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return MyViewHolder(cardView)
        }

        @SuppressLint("SuspiciousIndentation")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cardHolder = holder as MyViewHolder

            // Each bind sets a new listener that captures this position, replacing any listener
            // left from the view's previous item.
            cardHolder.itemLayout!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Log.d("clickEvent","itemLayout Click :"+ allSampleData!![position].videoId)

                }
            })

                cardHolder.coverImageView!!.setImageResource(allSampleData!![position].thumnail)

        }

        override fun getItemCount(): Int {
            return allSampleData!!.size
        }
    }

    /**
     * Builds five cards, for i from 0 to 4; for i = 2 the strings are "video Name: 2" and "video
     * Url: 2", and all five use app_icon.
     */
    fun createDummyData() {
        allSampleData = ArrayList()
        allSampleData?.clear()
        val sampleCards = ArrayList<ObjectMainSmallCard>()
        sampleCards.clear()
        for (i in 0..4) {
            sampleCards.add(ObjectMainSmallCard("video Name: " + i.toString(),"video Url: " + i.toString(),R.drawable.app_icon))
        }
        allSampleData = sampleCards
    }
}
