// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/** Draws each data set as a line through its points, with a circle on every point. */
public class LineChart extends BarLineChartBase {
    public LineChart(Context context) { this(context, null); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        boolean values = valuesVisible();
        for (Object o : mData.getDataSets()) {
            LineDataSet set = (LineDataSet) o;
            int shown = (int) Math.ceil(set.getEntryCount() * mPhaseX);
            Path path = new Path();
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX(), e.getY() * mPhaseY), y = py(e.getX(), e.getY() * mPhaseY);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            // The whole line is stroked in the set's first colour only, whereas MPAndroidChart
            // gives each segment its own colour from the set's colour list when the list has more
            // than one.
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX(), e.getY() * mPhaseY), y = py(e.getX(), e.getY() * mPhaseY);
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
                if (set.getCircleHoleRadius() < set.getCircleRadius()) {
                    mPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mPaint);
                }
                if (values)
                    drawValue(canvas, set.getValueFormatter().getPointLabel(e), x, y - dp(set.getCircleRadius()),
                            set.getValueTextColor(), set.getValueTextSize(), false);
            }
        }
    }
}
