/*
 * Pauses and restarts the timed auto-scroll of the big item's horizontal list around a touch. A
 * down event stops the adapter's timer. An up or cancel event cancels every timer in the
 * fragment's timerList and, when the first feed item has more than one video, starts one new
 * timer. The adapter's timer, timerTask, bigItemTouched and bigItemScrollPosition fields are the
 * state this shares with other code.
 */
package com.branovio.seodang

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import java.util.Timer
import java.util.TimerTask

class BigItemTouchListener2(private val adapter: MainContentFragment.FeedAdapter, private val bigItemHolder: MainContentFragment.BigContentViewHolder) : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {

        //prevent when touch big item which on scrolling
        if(event.action == MotionEvent.ACTION_DOWN){
            adapter.bigItemTouched = true

            //cancel scrolling
            adapter.myFragment.timerList.clear()

            // The list above is cleared without cancelling its timers, so on down only the
            // adapter's current timer is stopped.
            adapter.timer?.cancel()
            adapter.timer = null
        }

        //return scroll
        if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL){
            adapter.bigItemTouched = false

            adapter.timerTask = object : TimerTask() {
                override fun run() {
                    bigItemHolder.bigContentRecyclerView.post {
                        // Steps forward while the position is below the last index. For example,
                        // with 3 videos the positions run 0, 1, 2 and then wrap back to 0.
                        if (adapter.feedItems.size > 0 && adapter.bigItemScrollPosition < adapter.feedItems[0].videoList.size - 1) {
                            adapter.bigItemScrollPosition++
                            bigItemHolder.bigContentRecyclerView.smoothScrollToPosition(adapter.bigItemScrollPosition)
                        } else {
                            bigItemHolder.bigContentRecyclerView.smoothScrollToPosition(0)
                            adapter.bigItemScrollPosition = 0
                        }
                    }
                }
            }

            // Cancelling all listed timers before a new one is made leaves at most one schedule
            // running.
            for (item in adapter.myFragment.timerList) item?.cancel()
            adapter.myFragment.timerList.clear()

            adapter.timer?.cancel()
            adapter.timer = null

            //auto scroll only when the first item has more than one video
            if(adapter.feedItems.size > 0 && adapter.myFragment.timerList.size == 0 && adapter.feedItems[0].videoList.size > 1) {
                adapter.timer = Timer()
                adapter.myFragment.timerList.add(adapter.timer!!)
                // 3500 ms delay, then 3500 ms period; the timer thread posts each scroll to the UI
                // thread.
                adapter.timer?.schedule(adapter.timerTask, 3500, 3500)
            }
        }

        // Returning false never consumes the gesture, so the RecyclerView still scrolls and clicks
        // normally.
        return false
    }
}
