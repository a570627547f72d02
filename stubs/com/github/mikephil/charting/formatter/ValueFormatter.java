// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Turns values into the text the charts draw. Subclasses override getFormattedValue; the chart
 * asks through the label methods, which all default to it.
 */
public abstract class ValueFormatter {
    public String getFormattedValue(float value) { return String.valueOf(value); }

    public String getAxisLabel(float value, AxisBase axis) { return getFormattedValue(value); }
    public String getBarLabel(BarEntry entry) { return getFormattedValue(entry.getY()); }
    public String getPointLabel(Entry entry) { return getFormattedValue(entry.getY()); }
    public String getPieLabel(float value, PieEntry entry) { return getFormattedValue(value); }
}
