package com.branovio.seodang

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import java.util.Timer
import java.util.TimerTask

/**
 * Pauses the big item's auto-scroll while a finger is on it and restarts the 3.5 second rotation
 * when the finger lifts.
 */
class BigItemTouchListener(private val adapter: MainContentFragment.FeedAdapter, private val bigItemHolder: MainContentFragment.BigContentViewHolder) : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        //prevent when touch big item which on scrolling
        if(event.action == MotionEvent.ACTION_DOWN){
            // Set on down and cleared on up or cancel, so other code can tell a touch is in progress.
            adapter.bigItemTouched = true

            //cancel scrolling
            adapter.myFragment.timerList.clear()

            // Cancelling stops the periodic task, and clearing the field keeps the up branch from
            // cancelling it twice.
            adapter.timer?.cancel()
            adapter.timer = null
        }

        //return scroll
        if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL){
            adapter.bigItemTouched = false

            adapter.timerTask = object : TimerTask() {
                override fun run() {
                    bigItemHolder.bigContentRecyclerView.post {
                        // Steps one video forward until the last index of the first feed item's
                        // list, then wraps to 0; with 3 videos, positions go 0, 1, 2, 0.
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

            // Every timer still held by the fragment is cancelled first, so only one rotation runs
            // after each release.
            for (item in adapter.myFragment.timerList) item?.cancel()
            adapter.myFragment.timerList.clear()

            adapter.timer?.cancel()
            adapter.timer = null

            //auto scroll only when the first item has more than one video
            if(adapter.feedItems.size > 0 && adapter.myFragment.timerList.size == 0 && adapter.feedItems[0].videoList.size > 1) {
                adapter.timer = Timer()
                adapter.myFragment.timerList.add(adapter.timer!!)
                // First step after 3500 ms, then every 3500 ms; the task runs on the timer's own
                // thread and posts each step to the UI thread.
                adapter.timer?.schedule(adapter.timerTask, 3500, 3500)
            }
        }

        // Returning false leaves the gesture to the inner list, so swiping still works.
        return false
    }
}
