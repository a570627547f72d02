// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The data sets a chart draws, with their combined value range. */
public class ChartData<T extends DataSet<? extends Entry>> {
    protected final List<T> mDataSets = new ArrayList<>();

    public ChartData() { }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ChartData(List<? extends BaseDataSet> dataSets) {
        if (dataSets != null) for (BaseDataSet s : dataSets) mDataSets.add((T) s);
    }

    public void addDataSet(T d) { if (d != null) mDataSets.add(d); }
    public List<T> getDataSets() { return mDataSets; }
    public T getDataSetByIndex(int i) { return i >= 0 && i < mDataSets.size() ? mDataSets.get(i) : null; }

    public int getEntryCount() { int n = 0; for (T s : mDataSets) n += s.getEntryCount(); return n; }

    /**
     * The ranges are scanned from the sets on every call, so changed entries show at once, unlike
     * MPAndroidChart, which caches them until the data is notified of a change.
     */
    public float getXMin() { float m = Float.MAX_VALUE; for (T s : mDataSets) if (s.getEntryCount() > 0) m = Math.min(m, s.getXMin()); return m; }
    public float getXMax() { float m = -Float.MAX_VALUE; for (T s : mDataSets) if (s.getEntryCount() > 0) m = Math.max(m, s.getXMax()); return m; }
    public float getYMin() { float m = Float.MAX_VALUE; for (T s : mDataSets) if (s.getEntryCount() > 0) m = Math.min(m, s.getYMin()); return m; }
    public float getYMax() { float m = -Float.MAX_VALUE; for (T s : mDataSets) if (s.getEntryCount() > 0) m = Math.max(m, s.getYMax()); return m; }
}
