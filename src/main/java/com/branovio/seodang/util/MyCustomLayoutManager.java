/*
 * A linear layout manager that keeps the context it was built with for its smooth scroller, drops
 * index errors raised during child layout, and scrolls to a position at a fixed 50 ms per inch.
 * Each smoothScrollToPosition call builds a new scroller that asks this manager for the scroll
 * direction.
 */
package com.branovio.seodang.util;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class MyCustomLayoutManager extends LinearLayoutManager {
    private static final float MILLISECONDS_PER_INCH = 50f;
    private Context mContext;
    private boolean isVerticalScrollEnabled = true;
    private boolean isHorizontalScrollEnabled = true;

    public MyCustomLayoutManager(Context context) {
        super(context);
        mContext = context;
    }

    public MyCustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mContext = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d("layoutChildren", " layoutChildren");
        // An IndexOutOfBoundsException from the base layout is logged and dropped, so the app
        // keeps running but that layout pass ends early.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("recyclerview exception","meet a IOOBE in RecyclerView");
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(mContext) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return MyCustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // 50ms per inch: slower than the default scroller
            @Override
            protected float calculateSpeedPerPixel
            (DisplayMetrics displayMetrics) {
                // e.g. at 480 dpi, 50 / 480 ≈ 0.104 ms per pixel, so 1000 pixels take about 104
                // ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };

        scroller.setTargetPosition(position);
        // A NullPointerException while starting is printed and ignored, and no scroll takes place.
        try{
            startSmoothScroll(scroller);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }
}
