package com.branovio.seodang

import android.os.Handler
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branovio.seodang.ObjectModel.ObjectVideo

/**
 * Loads the next bookmark page when the last row is fully visible, behind a loading row that
 * notifyChange removes when the page arrives.
 */
class BookmarkScrollListener(private val fragment: MainBookmarkFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        // Loads only when idle, when the last completely visible row is the adapter's last, and
        // when pages remain. With bookmarkMaxPageNum 3, pageNum 0 and 1 load more and 2 does not.
        if (!fragment.isLoading && lastVisiblePosition == recyclerView.adapter!!.itemCount - 1 && fragment.bookmarkMaxPageNum - 1 > fragment.pageNum) {
            // Set at once, so the scroll events before the delayed load starts do not load again.
            fragment.isLoading = true
            Handler().postDelayed(Runnable {
                fragment.isMoreListener = true
                // The loading row (empty title) goes last; notifyChange drops the row at
                // addBookmarkPostion while addHistoryPostion is 0.
                fragment.bookmarkVideoList.add(ObjectVideo())
                fragment.addBookmarkPostion = fragment.bookmarkVideoList.size - 1
                fragment.addHistoryPostion = 0
                recyclerView.adapter?.notifyItemInserted(fragment.addBookmarkPostion)
                // The page number advances before the request, so the request asks for the new
                // page.
                ++fragment.pageNum

                fragment.getBookmarkData(fragment.pageNum, fragment.onePageItemCount)
            }, 500)
        }
        super.onScrolled(recyclerView, dx, dy)
    }
}
