// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

/**
 * A chart on x and y axes: works out both ranges from the data, draws the grid, the axis lines
 * and labels, and maps values to pixels for the bar and line charts. Horizontal charts run x
 * upwards along the left side and y to the right.
 */
public abstract class BarLineChartBase extends Chart {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected boolean mHorizontal;
    private RectF mArea;

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }

    /** Extra x room on each side of the data, e.g. half a bar. */
    protected float xSpace() { return 0f; }

    /**
     * Compares the entry count with the limit directly. The real library scales the limit by the
     * viewport's x zoom, which this stub does not have.
     */
    protected boolean valuesVisible() { return mData.getEntryCount() < mMaxVisibleCount; }

    /** Pixel x of the value pair (x, y). */
    protected float px(float x, float y) {
        return mHorizontal ? mArea.left + frac(mAxisLeft, y) * mArea.width() : mArea.left + frac(mXAxis, x) * mArea.width();
    }

    /** Pixel y of the value pair (x, y). */
    protected float py(float x, float y) {
        return mArea.bottom - (mHorizontal ? frac(mXAxis, x) : frac(mAxisLeft, y)) * mArea.height();
    }

    private static float frac(AxisBase a, float v) {
        return (v - a.getAxisMinimum()) / (a.getAxisMaximum() - a.getAxisMinimum());
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        mXAxis.calculate(mData.getXMin() - xSpace(), mData.getXMax() + xSpace(), 0f);
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax(), 0.1f);
        // The right axis copies the left axis range. In the real library, the right axis is
        // computed from the data sets bound to it.
        mAxisRight.calculate(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum(), 0f);
        float[] xt = mXAxis.computeTicks(), lt = mAxisLeft.computeTicks(), rt = mAxisRight.computeTicks();
        String[] xl = labels(mXAxis, xt), ll = labels(mAxisLeft, lt), rl = labels(mAxisRight, rt);
        float pad = dp(6f);
        // room for the labels outside the area
        boolean xTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP || mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        boolean leftOut = mAxisLeft.isEnabled() && mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        boolean rightOut = mAxisRight.isEnabled() && mAxisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        if (mHorizontal) {
            if (mXAxis.isEnabled()) area.left += widest(mXAxis, xl) + pad;
            if (leftOut) area.top += dp(mAxisLeft.getTextSize()) + pad;
            if (rightOut) area.bottom -= dp(mAxisRight.getTextSize()) + pad;
        } else {
            if (mXAxis.isEnabled()) { if (xTop) area.top += dp(mXAxis.getTextSize()) + pad; else area.bottom -= dp(mXAxis.getTextSize()) + pad; }
            if (leftOut) area.left += widest(mAxisLeft, ll) + pad;
            if (rightOut) area.right -= widest(mAxisRight, rl) + pad;
        }
        if (area.width() <= 0 || area.height() <= 0) return;
        mArea = area;
        float xMin = mXAxis.getAxisMinimum(), xMax = mXAxis.getAxisMaximum();
        float yMin = mAxisLeft.getAxisMinimum(), yMax = mAxisLeft.getAxisMaximum();

        // grid lines: at the x steps, and at the left axis steps
        mPaint.setStrokeWidth(dp(0.7f));
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            for (float v : xt) canvas.drawLine(px(v, yMin), py(v, yMin), px(v, yMax), py(v, yMax), mPaint);
        }
        if (mAxisLeft.isEnabled()) {
            mPaint.setColor(mAxisLeft.getGridColor());
            for (float v : lt) canvas.drawLine(px(xMin, v), py(xMin, v), px(xMax, v), py(xMax, v), mPaint);
        }

        canvas.save();
        canvas.clipRect(area);
        drawData(canvas, area);
        canvas.restore();

        // axis lines
        mPaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            float y = xTop ? yMax : yMin;
            canvas.drawLine(px(xMin, y), py(xMin, y), px(xMax, y), py(xMax, y), mPaint);
        }
        if (mAxisLeft.isEnabled()) {
            mPaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(px(xMin, yMin), py(xMin, yMin), px(xMin, yMax), py(xMin, yMax), mPaint);
        }
        if (mAxisRight.isEnabled()) {
            mPaint.setColor(mAxisRight.getAxisLineColor());
            canvas.drawLine(px(xMax, yMin), py(xMax, yMin), px(xMax, yMax), py(xMax, yMax), mPaint);
        }

        // labels
        if (mXAxis.isEnabled()) {
            float off = mXAxis.getLabelOffset();
            textPaint(mXAxis.getTextColor(), mXAxis.getTextSize(), mHorizontal ? Paint.Align.RIGHT : Paint.Align.CENTER);
            for (int i = 0; i < xt.length; i++) {
                float v = xt[i] + off;
                if (v > xMax) continue;
                if (mHorizontal) canvas.drawText(xl[i], area.left - pad / 2f, py(v, 0f) + mPaint.getTextSize() / 3f, mPaint);
                else canvas.drawText(xl[i], px(v, 0f), xTop ? area.top - pad / 2f : area.bottom + mPaint.getTextSize() + pad / 2f, mPaint);
            }
        }
        drawYLabels(canvas, mAxisLeft, lt, ll, true);
        drawYLabels(canvas, mAxisRight, rt, rl, false);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] ticks, String[] text, boolean left) {
        if (!axis.isEnabled()) return;
        boolean out = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float pad = dp(3f);
        textPaint(axis.getTextColor(), axis.getTextSize(), mHorizontal ? Paint.Align.CENTER
                : (left == out ? Paint.Align.RIGHT : Paint.Align.LEFT));
        float lo = mAxisLeft.getAxisMinimum(), range = mAxisLeft.getAxisMaximum() - lo;
        float aMin = axis.getAxisMinimum(), aRange = axis.getAxisMaximum() - aMin;
        for (int i = 0; i < ticks.length; i++) {
            float v = lo + (ticks[i] - aMin) / aRange * range; // the axis step on the left axis scale
            if (mHorizontal) {
                float y = left == out ? mArea.top - pad : mArea.bottom + mPaint.getTextSize() + pad;
                canvas.drawText(text[i], px(0f, v), y, mPaint);
            } else {
                float x = left ? (out ? mArea.left - pad : mArea.left + pad) : (out ? mArea.right + pad : mArea.right - pad);
                canvas.drawText(text[i], x, py(0f, v) + mPaint.getTextSize() / 3f, mPaint);
            }
        }
    }

    private String[] labels(AxisBase axis, float[] ticks) {
        String[] s = new String[ticks.length];
        for (int i = 0; i < ticks.length; i++) {
            String t = axis.getValueFormatter().getAxisLabel(ticks[i], axis);
            s[i] = t != null ? t : "";
        }
        return s;
    }

    private float widest(AxisBase axis, String[] labels) {
        textPaint(axis.getTextColor(), axis.getTextSize(), Paint.Align.LEFT);
        float w = 0f;
        for (String l : labels) w = Math.max(w, mPaint.measureText(l));
        return w;
    }

    /** Draws the data sets in the area, which is clipped. */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** Draws a value text centred above (or, horizontal, right of) the pixel point, if not empty. */
    protected void drawValue(Canvas canvas, String text, float x, float y, int color, float sizeDp, boolean negative) {
        if (text == null || text.length() == 0) return;
        textPaint(color, sizeDp, mHorizontal ? (negative ? Paint.Align.RIGHT : Paint.Align.LEFT) : Paint.Align.CENTER);
        if (mHorizontal) canvas.drawText(text, x + (negative ? -dp(4f) : dp(4f)), y + mPaint.getTextSize() / 3f, mPaint);
        else canvas.drawText(text, x, negative ? y + mPaint.getTextSize() + dp(3f) : y - dp(3f), mPaint);
    }
}
