// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** One line through its entries, with a circle on each point. */
public class LineDataSet extends DataSet<Entry> {
    private float lineWidth = 1f;       // dp
    private int circleColor = Color.rgb(120, 170, 230);
    private int circleHoleColor = Color.WHITE;
    private float circleRadius = 4f;    // dp
    private float circleHoleRadius = 2f; // dp

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }

    public void setLineWidth(float dp) { lineWidth = dp; }
    public float getLineWidth() { return lineWidth; }
    public void setCircleColor(int color) { circleColor = color; }
    public int getCircleColor() { return circleColor; }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public int getCircleHoleColor() { return circleHoleColor; }
    public void setCircleRadius(float dp) { circleRadius = dp; }
    public float getCircleRadius() { return circleRadius; }
    public void setCircleHoleRadius(float dp) { circleHoleRadius = dp; }
    public float getCircleHoleRadius() { return circleHoleRadius; }
}
