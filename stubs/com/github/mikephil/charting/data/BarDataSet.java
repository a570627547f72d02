// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

import java.util.List;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** The bars of one series. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<BarEntry> entries, String label) { super(entries, label); }
}
