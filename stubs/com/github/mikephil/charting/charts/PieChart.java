// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Draws the data set's entries as slices, each taking its share of the values' sum, in the data
 * set's colours, around a hole with a centre text. Entry labels go inside the slices; values
 * go inside or, with OUTSIDE_SLICE, at the end of a two-part line.
 */
public class PieChart extends Chart {
    private float mRotationAngle = 270f;
    private float mHoleRadius = 50f;             // percent of the radius
    private float mTransparentCircleRadius = 55f; // percent of the radius
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private CharSequence mCenterText = "";
    private int mCenterTextColor = Color.BLACK;
    private float mCenterTextSize = 12f;          // dp
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;      // dp

    public PieChart(Context context) { this(context, null); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRotationAngle(float angle) { mRotationAngle = angle; }
    public void setHoleRadius(float percent) { mHoleRadius = percent; }
    public void setHoleColor(int color) { mHoleColor = color; }
    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadius = percent; }
    public void setTransparentCircleColor(int color) { mTransparentCircleColor = color; }
    public void setTransparentCircleAlpha(int alpha) { mTransparentCircleAlpha = alpha; }
    public void setCenterText(CharSequence text) { mCenterText = text == null ? "" : text; }
    public void setCenterTextColor(int color) { mCenterTextColor = color; }
    public void setCenterTextSize(float sizeDp) { mCenterTextSize = sizeDp; }
    public void setEntryLabelColor(int color) { mEntryLabelColor = color; }
    public void setEntryLabelTextSize(float sizeDp) { mEntryLabelTextSize = sizeDp; }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        PieDataSet set = ((PieData) mData).getDataSet();
        if (set == null) return;
        for (int i = 0; i < set.getEntryCount(); i++) {
            colors.add(set.getColor(i));
            labels.add(set.getEntryForIndex(i).getLabel());
        }
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieData data = (PieData) mData;
        PieDataSet set = data.getDataSet();
        float sum = data.getYValueSum();
        float cx = area.centerX(), cy = area.centerY();
        float radius = Math.min(area.width(), area.height()) / 2f - (set != null ? dp(set.getSelectionShift()) : 0f);
        boolean outside = set != null && set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        if (outside) radius /= 1f + set.getValueLinePart1Length() * (1f - mHoleRadius / 100f);
        if (radius <= 0f) return;
        float hole = radius * mHoleRadius / 100f;
        if (set != null && sum > 0f) {
            RectF oval = new RectF();
            float angle = mRotationAngle;
            for (int i = 0; i < set.getEntryCount(); i++) {
                PieEntry e = set.getEntryForIndex(i);
                float sweep = e.getValue() / sum * 360f * mPhaseY;
                float mid = (float) Math.toRadians(angle + sweep / 2f);
                float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
                float shift = mHighlightSet == 0 && Math.round(mHighlightX) == i ? dp(set.getSelectionShift()) : 0f;
                float sx = cx + cos * shift, sy = cy + sin * shift;
                // the gap between slices, as an angle at the outer edge
                float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
                if (sweep > gap) {
                    oval.set(sx - radius, sy - radius, sx + radius, sy + radius);
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor(i));
                    canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, mPaint);
                }
                drawSliceTexts(canvas, set, e, sx, sy, cos, sin, radius, hole);
                angle += sweep;
            }
        }
        // transparent circle under the hole, then the hole
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor((mTransparentCircleColor & 0x00FFFFFF) | (Math.max(0, Math.min(255, mTransparentCircleAlpha)) << 24));
        canvas.drawCircle(cx, cy, radius * mTransparentCircleRadius / 100f, mPaint);
        mPaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, hole, mPaint);
        // centre text, line by line
        String[] lines = mCenterText.toString().split("\n");
        // The centre text is only split at line breaks and drawn as plain strings, without
        // wrapping to the hole's width and without its spans, unlike MPAndroidChart, which lays
        // the text out with a StaticLayout inside the hole.
        textPaint(mCenterTextColor, mCenterTextSize, Paint.Align.CENTER);
        float lh = mPaint.getTextSize() * 1.2f;
        float y = cy - lh * (lines.length - 1) / 2f + mPaint.getTextSize() / 3f;
        for (String l : lines) { canvas.drawText(l, cx, y, mPaint); y += lh; }
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet set, PieEntry e, float sx, float sy,
                                float cos, float sin, float radius, float hole) {
        String value = set.getValueFormatter().getPieLabel(e.getValue(), e);
        float inner = hole + (radius - hole) / 2f; // the middle of the ring
        float ix = sx + cos * inner, iy = sy + sin * inner;
        // Entry labels are always drawn inside the slice here, while MPAndroidChart places them by
        // the data set's separate x-value position, which can also be outside the slice.
        if (e.getLabel() != null && e.getLabel().length() > 0) {
            textPaint(mEntryLabelColor, mEntryLabelTextSize, Paint.Align.CENTER);
            canvas.drawText(e.getLabel(), ix, iy + mPaint.getTextSize() / 3f, mPaint);
            iy += mPaint.getTextSize() * 1.1f;
        }
        if (value == null || value.length() == 0) return;
        if (set.getYValuePosition() == PieDataSet.ValuePosition.INSIDE_SLICE) {
            textPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
            canvas.drawText(value, ix, iy + mPaint.getTextSize() / 3f, mPaint);
            return;
        }
        // outside: a line out from the slice, then sideways, with the value at its end
        float ring = radius - hole;
        float r1 = radius * set.getValueLinePart1OffsetPercentage() / 100f;
        float r2 = radius + ring * set.getValueLinePart1Length();
        float x1 = sx + cos * r1, y1 = sy + sin * r1, x2 = sx + cos * r2, y2 = sy + sin * r2;
        float x3 = x2 + (cos >= 0 ? 1 : -1) * ring * set.getValueLinePart2Length();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setColor(set.getValueLineColor());
        canvas.drawLine(x1, y1, x2, y2, mPaint);
        canvas.drawLine(x2, y2, x3, y2, mPaint);
        textPaint(set.getValueTextColor(), set.getValueTextSize(), cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(value, x3 + (cos >= 0 ? dp(3f) : -dp(3f)), y2 + mPaint.getTextSize() / 3f, mPaint);
    }
}
