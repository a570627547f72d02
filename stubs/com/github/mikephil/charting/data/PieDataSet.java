// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** The slices of a pie, with the gap between them and the lines that lead to outside values. */
public class PieDataSet extends DataSet<PieEntry> {
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    private float sliceSpace = 0f;      // dp
    /**
     * Defaults to 12 dp here, while MPAndroidChart's default selection shift is 18 dp.
     */
    private float selectionShift = 12f; // dp
    private ValuePosition yValuePosition = ValuePosition.INSIDE_SLICE;
    private int valueLineColor = Color.BLACK;
    private float valueLinePart1OffsetPercentage = 75f;
    private float valueLinePart1Length = 0.3f;
    private float valueLinePart2Length = 0.4f;

    public PieDataSet(List<PieEntry> entries, String label) { super(entries, label); }

    /**
     * Stored as given, unlike MPAndroidChart, which clamps the slice space to between 0 and 20 dp.
     */
    public void setSliceSpace(float dp) { sliceSpace = dp; }
    public float getSliceSpace() { return sliceSpace; }
    public void setSelectionShift(float dp) { selectionShift = dp; }
    public float getSelectionShift() { return selectionShift; }
    public void setYValuePosition(ValuePosition p) { yValuePosition = p; }
    public ValuePosition getYValuePosition() { return yValuePosition; }
    public void setValueLineColor(int color) { valueLineColor = color; }
    public int getValueLineColor() { return valueLineColor; }
    public void setValueLinePart1OffsetPercentage(float percent) { valueLinePart1OffsetPercentage = percent; }
    public float getValueLinePart1OffsetPercentage() { return valueLinePart1OffsetPercentage; }
    public void setValueLinePart1Length(float fraction) { valueLinePart1Length = fraction; }
    public float getValueLinePart1Length() { return valueLinePart1Length; }
    public void setValueLinePart2Length(float fraction) { valueLinePart2Length = fraction; }
    public float getValueLinePart2Length() { return valueLinePart2Length; }
}
