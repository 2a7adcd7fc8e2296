package com.branovio.seodang

import android.os.Handler
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MoreScrollListener(private val fragment: MainContentFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        // A next page loads only when no load is running, the last item is fully visible and
        // pageNum is at least two below maxPageNum. For example, maxPageNum 5 lets pageNum 3
        // advance to 4, the last page index.
        if (!fragment.isLoading && lastVisiblePosition == recyclerView.adapter!!.itemCount - 1 && fragment.maxPageNum - 1 > fragment.pageNum) {
            // Set at once, so the scroll events before the delayed load starts do not load again;
            // the fragment clears it when the page arrives or fails.
            fragment.isLoading = true
            Handler().postDelayed(Runnable {
                ++fragment.pageNum

                fragment.getContentFeed(fragment.pageNum, fragment.onePageItemCount)
            }, 500)
        }


        super.onScrolled(recyclerView, dx, dy)
    }
}
