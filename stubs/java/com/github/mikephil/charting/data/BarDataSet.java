package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarDataSet (library not served): the bars and the colours they
 * take in turn, the i-th bar the i-th colour, repeating.
 */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;

    /**
     * The label is dropped here; MPAndroidChart keeps it as the set's legend label.
     */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        colors.add(Color.rgb(140, 234, 255));
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /** One colour for every bar, in place of the ones set before. */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void addColor(int color) {
        colors.add(color);
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}
