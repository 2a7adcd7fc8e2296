/*
 * An image view that keeps the height its parent measures and derives its width from it, at about
 * 16:9.
 */
package com.branovio.seodang.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomBookmarkImage extends AppCompatImageView {
    private static final float MEASURE_RATIO_16_BY_9 = 1.777f;

    public CustomBookmarkImage(Context context) {
        super(context);
    }

    public CustomBookmarkImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBookmarkImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Width comes only from the measured height, e.g. height 180 gives round(180 × 1.777) =
        // round(319.86) = 320; the width spec is not consulted again, so nothing clamps the width
        // to the parent.
        int width = Math.round(height * MEASURE_RATIO_16_BY_9);
        setMeasuredDimension(width, height);
    }
}
