// Stand-in for the MPAndroidChart library, written from this app's callers only: a left or right
// value axis; LineChart draws labels and grid lines for the left one only.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
