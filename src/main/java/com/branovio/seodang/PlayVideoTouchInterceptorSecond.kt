/*
 * Same touch blocker as PlayVideoTouchInterceptor: once attached, neither the rows nor the list's
 * own scrolling respond to touch.
 */
package com.branovio.seodang

import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class PlayVideoTouchInterceptorSecond : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // 返回true，RecyclerView拦截所有触摸事件，子视图不会收到触摸事件。
        return true
    }
}
