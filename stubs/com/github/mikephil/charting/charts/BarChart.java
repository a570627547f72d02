// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Draws each entry as a bar from zero to its value, in its data set's colour. */
public class BarChart extends BarLineChartBase {
    public BarChart(Context context) { this(context, null); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarData getBarData() { return (BarData) mData; }

    /** Places the data sets' bars side by side in groups; see {@link BarData#groupBars}. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getBarData() == null) throw new IllegalStateException("groupBars needs data: call setData first");
        getBarData().groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    /**
     * Always pads the x range by half a bar on each side. The real MPAndroidChart BarChart does
     * this only after setFitBars(true), and otherwise uses the raw data range.
     */
    @Override
    protected float xSpace() { return getBarData().getBarWidth() / 2f; }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        BarData data = getBarData();
        float half = data.getBarWidth() / 2f;
        float base = Math.max(mAxisLeft.getAxisMinimum(), Math.min(0f, mAxisLeft.getAxisMaximum()));
        boolean values = valuesVisible();
        RectF bar = new RectF();
        for (BarDataSet set : data.getDataSets()) {
            int shown = (int) Math.ceil(set.getEntryCount() * mPhaseX);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float y = e.getY() * mPhaseY;
                bar.set(px(e.getX() - half, base), py(e.getX() - half, base), px(e.getX() + half, y), py(e.getX() + half, y));
                bar.sort();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, mPaint);
                if (values)
                    drawValue(canvas, set.getValueFormatter().getBarLabel(e), px(e.getX(), y), py(e.getX(), y),
                            set.getValueTextColor(), set.getValueTextSize(), y < 0);
            }
        }
    }
}
