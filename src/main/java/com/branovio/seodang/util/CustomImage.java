/*
 * An image view that keeps the width its parent measures and derives its height as 9/16 of it,
 * painting a transparent background on each measure pass.
 */
package com.branovio.seodang.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImage extends AppCompatImageView {
    private static final float MEASURE_RATIO_16_BY_9 = 0.5625f;

    public CustomImage(Context context) {
        super(context);
    }

    public CustomImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        int width = getMeasuredWidth();
        // e.g. width 320 gives round(320 × 0.5625) = 180; the height spec is not consulted again,
        // so parent height limits do not clamp the result.
        int height = Math.round(width * MEASURE_RATIO_16_BY_9);
        setMeasuredDimension(width, height);
    }
}
