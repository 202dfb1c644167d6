// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components):
// a value axis; everything it has comes from AxisBase.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
