package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for MPAndroidChart's IndexAxisValueFormatter (library not served): label i for x i. */
public class IndexAxisValueFormatter {
    private final List<String> values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = new ArrayList<>(values);
    }

    public List<String> getValues() {
        return values;
    }

    /** The label of the index nearest x, or "" outside the labels. */
    public String getFormattedValue(float x) {
        // MPAndroidChart gives "" for a fractional x such as 1.6; this stub gives label 2.
        int index = Math.round(x);
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }
}
