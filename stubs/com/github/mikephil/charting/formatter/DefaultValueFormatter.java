// Replacement for MPAndroidChart (com.github.mikephil.charting), written from the app's calls to it.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Formats data values with grouping and a fixed number of decimal digits. */
public class DefaultValueFormatter extends ValueFormatter {
    protected final DecimalFormat mFormat;

    public DefaultValueFormatter(int digits) { mFormat = pattern(digits); }

    static DecimalFormat pattern(int digits) {
        StringBuilder b = new StringBuilder("#,##0");
        if (digits > 0) b.append('.');
        for (int i = 0; i < digits; i++) b.append('0');
        return new DecimalFormat(b.toString());
    }

    @Override
    public String getFormattedValue(float value) { return mFormat.format(value); }
}
