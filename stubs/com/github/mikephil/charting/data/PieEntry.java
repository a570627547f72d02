// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.data;

/** One pie slice: its value (stored as y) and an optional label. */
public class PieEntry extends Entry {
    private String label;

    public PieEntry(float value, String label) { super(0f, value); this.label = label; }

    public float getValue() { return getY(); }
    public String getLabel() { return label; }
}
