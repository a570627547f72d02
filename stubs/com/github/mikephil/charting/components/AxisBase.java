// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: its colours, its range (from the data unless set) and its labelled steps. */
public abstract class AxisBase extends ComponentBase {
    private int axisLineColor = Color.GRAY;
    private int gridColor = Color.LTGRAY;
    private boolean customMin, customMax;
    private float axisMinimum, axisMaximum = 1f;
    private boolean centerAxisLabels;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;
    private float interval = 1f;
    private int decimals;

    public void setAxisLineColor(int color) { axisLineColor = color; }
    public int getAxisLineColor() { return axisLineColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setAxisMinimum(float min) { customMin = true; axisMinimum = min; }
    public void setAxisMaximum(float max) { customMax = true; axisMaximum = max; }
    public float getAxisMinimum() { return axisMinimum; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setCenterAxisLabels(boolean enabled) { centerAxisLabels = enabled; }
    public void setGranularity(float g) { granularity = g; granularityEnabled = true; }
    /**
     * No clamping here; MPAndroidChart limits the label count to between 2 and 25.
     */
    public void setLabelCount(int count) { labelCount = count; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : new DefaultAxisValueFormatter(decimals);
    }

    /**
     * Sets the drawn range from the data's range. A minimum or maximum set by the app is kept;
     * the other ends get space (a share of the range) added.
     */
    public void calculate(float dataMin, float dataMax, float space) {
        if (dataMin > dataMax) { dataMin = 0f; dataMax = 1f; }
        float min = customMin ? axisMinimum : dataMin;
        float max = customMax ? axisMaximum : dataMax;
        float range = max - min;
        // An empty range grows by a share of its size here; MPAndroidChart moves each end out by 1
        // instead.
        if (range <= 0f) range = Math.max(Math.abs(max), 1f);
        if (!customMin) min -= range * space;
        if (!customMax) max += range * space;
        if (max <= min) {
            if (customMax) min = max - 1f; else max = min + 1f;
        }
        axisMinimum = min;
        axisMaximum = max;
    }

    /** Values of the labelled steps inside the range: about labelCount of them, at round values. */
    public float[] computeTicks() {
        double step = (axisMaximum - axisMinimum) / Math.max(labelCount, 1);
        if (!(step > 0) || Double.isInfinite(step)) return new float[0];
        double mag = Math.pow(10, Math.floor(Math.log10(step)));
        double sig = step / mag;
        step = (sig <= 1 ? 1 : sig <= 2 ? 2 : sig <= 2.5 ? 2.5 : sig <= 5 ? 5 : 10) * mag;
        if (granularityEnabled && granularity > 0) step = Math.ceil(step / granularity - 1e-6) * granularity;
        interval = (float) step;
        decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        double first = Math.ceil(axisMinimum / step - 1e-6) * step;
        int n = (int) Math.floor((axisMaximum - first) / step + 1e-6) + 1;
        float[] ticks = new float[Math.max(n, 0)];
        for (int i = 0; i < ticks.length; i++) ticks[i] = (float) (first + i * step);
        return ticks;
    }

    /** How far a label sits from its step: half a granule (or step) when labels are centred. */
    public float getLabelOffset() {
        if (!centerAxisLabels) return 0f;
        return (granularityEnabled ? Math.min(granularity, interval) : interval) / 2f;
    }
}
