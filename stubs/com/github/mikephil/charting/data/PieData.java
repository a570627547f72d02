// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

/** The one data set of a pie chart. */
public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) { addDataSet(dataSet); }

    public PieDataSet getDataSet() { return getDataSetByIndex(0); }

    public float getYValueSum() {
        float sum = 0f;
        PieDataSet s = getDataSet();
        if (s != null) for (PieEntry e : s.getEntries()) sum += e.getValue();
        return sum;
    }
}
