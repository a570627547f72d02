// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

/** A bar chart lying on its side: x runs up the left side, the bars grow to the right. */
public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context) { this(context, null); }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHorizontal = true;
    }
}
