// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Formats axis values with grouping and a fixed number of decimal digits. */
public class DefaultAxisValueFormatter extends ValueFormatter {
    protected final DecimalFormat mFormat;

    public DefaultAxisValueFormatter(int digits) { mFormat = DefaultValueFormatter.pattern(digits); }

    @Override
    public String getFormattedValue(float value) { return mFormat.format(value); }
}
