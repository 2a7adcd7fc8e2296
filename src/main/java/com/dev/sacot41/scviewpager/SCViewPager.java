/*
 * A ViewPager that passes its scroll progress to every registered SCViewAnimation. On each scroll
 * update, each animation receives the page position and offset, in the order the animations were
 * added.
 */
package com.dev.sacot41.scviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class SCViewPager extends ViewPager {
    /**
     * The list only grows; adding the same animation twice means it is applied twice for each
     * scroll update.
     */
    private ArrayList<SCViewAnimation> mViewAnimation = new ArrayList<>();

    public SCViewPager(Context context) {
        super(context);
    }

    public SCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAnimation(SCViewAnimation scViewAnimation) {
        mViewAnimation.add(scViewAnimation);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        for(int i = 0 ; i < mViewAnimation.size() ; i++)
            mViewAnimation.get(i).applyAnimation(position, positionOffset);
    }
}
