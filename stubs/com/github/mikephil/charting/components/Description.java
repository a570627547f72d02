// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.components;

/** A short text drawn in the chart's bottom right corner. */
public class Description extends ComponentBase {
    private String text = "Description Label";

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
