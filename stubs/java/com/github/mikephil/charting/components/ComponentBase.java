package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's ComponentBase (library not served): a part of the chart that can
 * be switched off (the chart's legend and description, which the stand-in draws only as nothing).
 */
public class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
