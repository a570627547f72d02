// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import java.util.List;

/**
 * Base chart view: holds the data, the description and the legend, draws the no-data text when
 * there is no data, and otherwise leaves the drawing area (less the offsets and the legend) to
 * the chart type.
 */
public abstract class Chart extends View {
    protected ChartData<?> mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    /**
     * MPAndroidChart's default is "No chart data available."; this stub shows a shorter text.
     */
    protected String mNoDataText = "No chart data";
    /**
     * MPAndroidChart draws the no-data text in orange by default, not grey.
     */
    protected int mNoDataTextColor = Color.GRAY;
    protected int mMaxVisibleCount = 100;
    protected float mOffLeft, mOffTop, mOffRight, mOffBottom; // dp
    protected float mPhaseX = 1f, mPhaseY = 1f;
    protected float mHighlightX = Float.NaN;
    protected int mHighlightSet = -1;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }


    public void setData(ChartData<?> data) { mData = data; invalidate(); }
    public ChartData<?> getData() { return mData; }

    /** Drops the data and any highlight; the chart then shows the no-data text. */
    public void clear() { mData = null; mHighlightSet = -1; invalidate(); }

    public void setDescription(Description d) { mDescription = d != null ? d : new Description(); }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public void setNoDataTextColor(int color) { mNoDataTextColor = color; }
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mOffLeft = left; mOffTop = top; mOffRight = right; mOffBottom = bottom;
    }

    /** Highlights the entry at x in the given data set; a NaN x or a negative index clears it. */
    public void highlightValue(float x, int dataSetIndex) {
        // Only the pie chart draws the highlight in this stub, and no selection listener is told;
        // MPAndroidChart also marks highlighted bars and line points.
        mHighlightX = x;
        mHighlightSet = Float.isNaN(x) ? -1 : dataSetIndex;
        invalidate();
    }

    /** Draws the data growing in from left to right over the given time. */
    public void animateX(int durationMillis) { animatePhase(durationMillis, true); }

    /** Draws the data growing up from the base over the given time. */
    public void animateY(int durationMillis) { animatePhase(durationMillis, false); }

    private void animatePhase(int durationMillis, final boolean x) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMillis);
        mAnimator.addUpdateListener(a -> {
            float v = (Float) a.getAnimatedValue();
            if (x) mPhaseX = v; else mPhaseY = v;
            invalidate();
        });
        if (x) mPhaseX = 0f; else mPhaseY = 0f;
        mAnimator.start();
    }

    protected float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(dp(12f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            if (mNoDataText != null)
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(mOffLeft), getPaddingTop() + dp(mOffTop),
                getWidth() - getPaddingRight() - dp(mOffRight), getHeight() - getPaddingBottom() - dp(mOffBottom));
        if (mDescription.isEnabled() && mDescription.getText() != null && mDescription.getText().length() > 0) {
            textPaint(mDescription.getTextColor(), mDescription.getTextSize(), Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - dp(4f),
                    getHeight() - getPaddingBottom() - dp(4f), mPaint);
            area.bottom -= dp(mDescription.getTextSize() + 6f);
        }
        if (mLegend.isEnabled()) drawLegend(canvas, area);
        if (area.width() > 0 && area.height() > 0) drawChart(canvas, area);
    }

    /** Sets mPaint up for text of the given colour, size in dp and alignment. */
    protected Paint textPaint(int color, float sizeDp, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(dp(sizeDp));
        mPaint.setTextAlign(align);
        return mPaint;
    }

    /** The legend items: one colour and label per data set (the pie chart lists its slices). */
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (DataSet<?> s : mData.getDataSets()) {
            colors.add(s.getColor(0));
            labels.add(s.getLabel());
        }
    }

    /** One row of squares and labels; at the top or bottom it takes its height from the area. */
    private void drawLegend(Canvas canvas, RectF area) {
        List<Integer> colors = new java.util.ArrayList<>();
        List<String> labels = new java.util.ArrayList<>();
        collectLegend(colors, labels);
        if (colors.isEmpty()) return;
        // The legend is always one horizontal row here; MPAndroidChart can also stack its items
        // vertically.
        textPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
        float form = dp(8f), gap = dp(4f), space = dp(10f), height = Math.max(form, mPaint.getTextSize()) + dp(6f);
        float width = 0f;
        for (String l : labels) width += form + gap + (l == null ? 0f : mPaint.measureText(l)) + space;
        width -= space;
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case CENTER: x = area.centerX() - width / 2f; break;
            case RIGHT: x = area.right - width; break;
            default: x = area.left;
        }
        float top;
        switch (mLegend.getVerticalAlignment()) {
            case TOP: top = area.top; area.top += height; break;
            case CENTER: top = area.centerY() - height / 2f; break;
            default: top = area.bottom - height; area.bottom -= height;
        }
        float mid = top + height / 2f;
        for (int i = 0; i < colors.size(); i++) {
            mPaint.setColor(colors.get(i));
            canvas.drawRect(x, mid - form / 2f, x + form, mid + form / 2f, mPaint);
            x += form + gap;
            String l = labels.get(i);
            if (l != null) {
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(l, x, mid + mPaint.getTextSize() / 3f, mPaint);
                x += mPaint.measureText(l);
            }
            x += space;
        }
    }

    /** Draws the data inside the area that is left. */
    protected abstract void drawChart(Canvas canvas, RectF area);
}
