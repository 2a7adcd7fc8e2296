/*
 * Only a plain onDraw: the right axis from getAxisRight is never drawn, and the left axis gets its
 * line but no value labels, whereas MPAndroidChart draws both axes with their labels unless they
 * are disabled.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart (library not served): a plain view that draws the bars it
 * is given, one slot per x index, their heights scaled to the left axis range, with the x labels
 * and the left axis line. It takes no touches, so the touch, zoom and drag switches change nothing,
 * and it draws no legend, description or shadow.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final ComponentBase legend = new ComponentBase();
    private final ComponentBase description = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean dragEnabled = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** The stand-in draws the bars at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {}

    public void setTouchEnabled(boolean enabled) {}

    public void setDoubleTapToZoomEnabled(boolean enabled) {}

    public void setPinchZoom(boolean enabled) {}

    /**
     * Ignored here: values always go just above the bar top, while MPAndroidChart given false
     * draws them below the top, inside the bar.
     */
    public void setDrawValueAboveBar(boolean enabled) {}

    public void setDrawBarShadow(boolean enabled) {}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        int count = 0;
        float highest = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                count = Math.max(count, Math.round(set.getEntryForIndex(i).getX()) + 1);
                highest = Math.max(highest, set.getEntryForIndex(i).getY());
            }
        }
        if (count == 0) return;
        float min = Float.isNaN(axisLeft.getAxisMinimum()) ? 0 : axisLeft.getAxisMinimum();
        float max = Float.isNaN(axisLeft.getAxisMaximum()) ? highest : axisLeft.getAxisMaximum();
        if (max <= min) max = min + 1;
        float label = xAxis.isEnabled() ? paint.getTextSize() * 1.6f : 0;
        boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float top = labelsOnTop ? label : 0, bottom = getHeight() - (labelsOnTop ? 0 : label);
        float slot = getWidth() / (float) count;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float centre = (e.getX() + 0.5f) * slot, half = data.getBarWidth() * slot / 2;
                float share = Math.max(0, Math.min(1, (e.getY() - min) / (max - min)));
                float barTop = bottom - share * (bottom - top);
                paint.setColor(set.getColor(i));
                canvas.drawRect(centre - half, barTop, centre + half, bottom, paint);
                paint.setColor(Color.DKGRAY);
                if (set.isDrawValuesEnabled()) canvas.drawText(String.valueOf(e.getY()), centre, barTop - 2, paint);
                if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(centre, top, centre, bottom, paint);
                if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
                    float y = labelsOnTop ? label * 0.7f : getHeight() - label * 0.3f;
                    canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), centre, y, paint);
                }
            }
        }
        paint.setColor(Color.DKGRAY);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(0, top, 0, bottom, paint);
    }
}
