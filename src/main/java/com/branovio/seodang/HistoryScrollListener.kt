package com.branovio.seodang

import android.os.Handler
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branovio.seodang.ObjectModel.ObjectVideo

/**
 * Loads the next history page when the last row is fully visible, behind a loading row that
 * notifyChange removes when the page arrives.
 */
class HistoryScrollListener(private val fragment: MainBookmarkFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        // Loads only when idle, when the last completely visible row is the adapter's last, and
        // when pages remain. With historyMaxPageNum 3, historyPageNum 0 and 1 load more and 2 does
        // not.
        if (!fragment.isLoading && lastVisiblePosition == recyclerView.adapter!!.itemCount - 1 && fragment.historyMaxPageNum - 1 > fragment.historyPageNum) {
            // Set at once, so the scroll events before the delayed load starts do not load again.
            fragment.isLoading = true
            Handler().postDelayed(Runnable {
                fragment.isMoreListener = true
                // The loading row (empty title) goes last; notifyChange drops the row at
                // addHistoryPostion while addBookmarkPostion is 0.
                fragment.historyVideoList.add(ObjectVideo())
                fragment.addHistoryPostion = fragment.historyVideoList.size - 1
                fragment.addBookmarkPostion = 0
                recyclerView.adapter?.notifyItemInserted(fragment.addHistoryPostion)
                // The page number advances before the request, so the request asks for the new
                // page.
                ++fragment.historyPageNum

                fragment.getHistoryData(fragment.historyPageNum, fragment.onePageItemCount)
            }, 500)
        }
        super.onScrolled(recyclerView, dx, dy)
    }
}
