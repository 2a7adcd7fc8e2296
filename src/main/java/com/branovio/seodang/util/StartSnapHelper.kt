/*
 * Snaps a RecyclerView so the chosen item lines up with the start edge of the list, instead of
 * LinearSnapHelper's centering. After a scroll or fling, the snap machinery calls findSnapView to
 * pick the item and calculateDistanceToFinalSnap to get how far to scroll. Both measure through
 * OrientationHelper objects that are created lazily and then reused. Layout managers other than
 * LinearLayoutManager fall back to the centering behavior.
 */
package com.branovio.seodang.util

import android.view.View
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

class StartSnapHelper : LinearSnapHelper() {

    private var mVerticalHelper: OrientationHelper? = null
    private var mHorizontalHelper: OrientationHelper? = null

    /**
     * Only delegates; the superclass throws IllegalStateException if the RecyclerView already has
     * an OnFlingListener.
     */
    @Throws(IllegalStateException::class)
    override fun attachToRecyclerView(@Nullable recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
    }

    @NonNull
    override fun calculateDistanceToFinalSnap(@NonNull layoutManager: RecyclerView.LayoutManager,
                                              @NonNull targetView: View): IntArray {
        // Index 0 is the x scroll and index 1 the y scroll; an axis the layout cannot scroll gets
        // 0.
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager))
        } else {
            out[0] = 0
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        } else {
            out[1] = 0
        }

        return out
    }

    @Nullable
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        // The orientation decides which helper measures the items; a layout that is not horizontal
        // is treated as vertical.
        if (layoutManager is LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager, getHorizontalHelper(layoutManager))
            } else
                return getStartView(layoutManager, getVerticalHelper(layoutManager))
        }

        return super.findSnapView(layoutManager)
    }

    private fun distanceToStart(@NonNull targetView: View, @NonNull helper: OrientationHelper): Int {
        // Offset of the item's decorated start from the padded start. For example, a start at 130
        // with 16 padding scrolls 114; negative values scroll back.
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding
    }

    // Snaps to the first visible item if at least half of it is shown, otherwise to the next one.
    @Nullable
    private fun getStartView(@NonNull layoutManager: RecyclerView.LayoutManager, @NonNull helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            val firstChild = layoutManager.findFirstVisibleItemPosition()

            // Returning null when the last item is fully visible leaves the list at its end
            // instead of snapping it back.
            val isLastItem = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
            if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
                return null
            }

            val child = layoutManager.findViewByPosition(firstChild)
            // The decorated end is measured from the list's left or top edge. For example, a 200
            // px item ending at 120 is kept (120 ≥ 100), while one ending at 60 hands over to the
            // next position.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
                return child
            } else {
                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1)
                    return null
                else
                    return layoutManager.findViewByPosition(firstChild + 1)
            }
        }
        return super.findSnapView(layoutManager)
    }

    @NonNull
    private fun getVerticalHelper(@NonNull layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager)
        }
        // The helper is built for the first layout manager passed here and reused on every later
        // call.
        return mVerticalHelper!!
    }

    @NonNull
    private fun getHorizontalHelper(@NonNull layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return mHorizontalHelper!!
    }
}
