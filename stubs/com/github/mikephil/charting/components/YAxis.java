// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.components;

/** A value axis; its labels sit outside the drawing area or inside it. */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public void setPosition(YAxisLabelPosition p) { position = p; }
    public YAxisLabelPosition getLabelPosition() { return position; }
}
