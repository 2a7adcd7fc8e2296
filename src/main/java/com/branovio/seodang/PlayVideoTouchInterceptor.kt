/*
 * Makes a RecyclerView ignore touch: every event is intercepted, and the inherited empty
 * onTouchEvent consumes it, so the list does not scroll.
 */
package com.branovio.seodang

import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class PlayVideoTouchInterceptor : RecyclerView.SimpleOnItemTouchListener() {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // 返回true，RecyclerView拦截所有触摸事件，子视图不会收到触摸事件。
        return true
    }
}
