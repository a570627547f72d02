// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.interfaces.datasets;

/** The type of a bar chart's data set, as BarData takes it. */
public interface IBarDataSet {
}
