/*
 * Stand-in for HashtagView (com.greenfrvr.hashtagview, greenfrvr/hashtag-view, not served): a view
 * of tags in rows that wrap, one text view per item (a FlexboxLayout does the layout), reporting a
 * tapped tag's item to its listeners. Only the members the app calls.
 */
package com.greenfrvr.hashtagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

public class HashtagView extends FlexboxLayout {

    public interface TagsClickListener {
        void onItemClicked(Object item);
    }

    public interface DataTransform<T> {
        CharSequence prepare(T item);
    }

    private final List<TagsClickListener> clickListeners = new ArrayList<>();
    private int itemBackground;
    private int itemTextColor = Color.BLACK;

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
    }

    public void setRowGravity(int gravity) {
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        setJustifyContent(horizontal == Gravity.CENTER_HORIZONTAL ? JustifyContent.CENTER
                : horizontal == Gravity.RIGHT ? JustifyContent.FLEX_END : JustifyContent.FLEX_START);
    }

    /** How the library spreads items over rows; here they keep their order, row after row. */
    public void setRowDistribution(int distribution) {
    }

    /** How the library stretches a row; here rows keep the items' own widths. */
    public void setRowMode(int mode) {
    }

    /** How the library composes its rows; here the single mode above. */
    public void setComposeMode(int mode) {
    }

    public void setBackgroundDrawable(int backgroundRes) {
        itemBackground = backgroundRes;
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
    }

    public <T> void setData(List<T> list) {
        setData(list, null);
    }

    public <T> void setData(List<T> list, DataTransform<T> transform) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (final T item : list) {
            TextView tag = new TextView(getContext());
            tag.setText(transform == null ? String.valueOf(item) : transform.prepare(item));
            tag.setTextColor(itemTextColor);
            if (itemBackground != 0) {
                tag.setBackgroundResource(itemBackground);
            }
            tag.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (TagsClickListener listener : new ArrayList<>(clickListeners)) {
                        listener.onItemClicked(item);
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, (int) (8 * density), (int) (8 * density));
            addView(tag, params);
        }
    }

    public void addOnTagClickListener(TagsClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnTagClickListener(TagsClickListener listener) {
        clickListeners.remove(listener);
    }
}
