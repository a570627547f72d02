// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

import java.util.List;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Bar data sets, the bar width, and the grouping of the sets' bars side by side. */
public class BarData extends ChartData<BarDataSet> {
    private float barWidth = 0.85f; // in x units

    @SuppressWarnings({"unchecked", "rawtypes"})
    public BarData(List<? extends IBarDataSet> dataSets) { super((List) dataSets); }

    public void setBarWidth(float width) { barWidth = width; }
    public float getBarWidth() { return barWidth; }

    /** Width of one group: every set's bar and bar space, plus the group space. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Moves the entries so that group i (the i-th entry of every set) starts at fromX + i * group
     * width, with the sets' bars side by side inside it. The entries' x values are overwritten.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Fewer than two sets are grouped without complaint here; MPAndroidChart throws a
        // RuntimeException.
        int groups = 0;
        for (BarDataSet s : mDataSets) groups = Math.max(groups, s.getEntryCount());
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (BarDataSet s : mDataSets) {
                x += barSpace / 2f + barWidth / 2f;
                if (i < s.getEntryCount()) s.getEntryForIndex(i).setX(x);
                x += barWidth / 2f + barSpace / 2f;
            }
        }
    }
}
