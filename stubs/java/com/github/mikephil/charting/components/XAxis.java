package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's XAxis (library not served): the axis under or over the bars. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    /** Widest label, in characters; the stand-in lays labels out by bar, so it is kept only. */
    public int mLabelWidth = 1;
    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
