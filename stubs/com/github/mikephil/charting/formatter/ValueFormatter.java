// Stand-in for the MPAndroidChart library, written from this app's callers only: turns an axis value
// into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
