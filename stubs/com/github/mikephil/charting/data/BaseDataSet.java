// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** Styling shared by all data sets: label, colours and value text. */
public abstract class BaseDataSet<T extends Entry> {
    private String label;
    private final List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f; // dp
    private ValueFormatter valueFormatter;

    protected BaseDataSet(String label) {
        this.label = label;
        // MPAndroidChart's default colour is rgb(140, 234, 255).
        colors.add(Color.rgb(120, 170, 230));
    }

    public String getLabel() { return label; }

    public void setColor(int color) { colors.clear(); colors.add(color); }

    public void setColors(List<Integer> list) {
        colors.clear();
        if (list != null) colors.addAll(list);
    }

    public void setColors(int... list) {
        colors.clear();
        if (list != null) for (int c : list) colors.add(c);
    }


    /** The colour of entry i; the colour list repeats when there are more entries than colours. */
    public int getColor(int i) { return colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()); }

    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
    /**
     * Kept in dp; MPAndroidChart converts it to pixels.
     */
    public void setValueTextSize(float sizeDp) { valueTextSize = sizeDp; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }

    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) valueFormatter = new DefaultValueFormatter(1);
        return valueFormatter;
    }
}
