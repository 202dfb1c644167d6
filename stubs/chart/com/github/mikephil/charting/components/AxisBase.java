// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components):
// the axis settings the app writes. They are only stored; the stand-in BarChart reads the
// range, the label flag and the value formatter. Written from the app's callers only.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private static final IAxisValueFormatter PLAIN = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return value == (int) value ? Integer.toString((int) value) : Float.toString(value);
        }

        @Override
        public int getDecimalDigits() { return 0; }
    };

    private int axisLineColor = Color.GRAY;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int gridColor = Color.GRAY;
    private float gridLineWidth = 1f;
    private float[] gridDash; // lineLength, spaceLength, phase
    private boolean granularityEnabled;
    private float granularity = 1f;
    private int labelCount = 6;
    private boolean customMin, customMax;
    private float axisMinimum, axisMaximum;
    private IAxisValueFormatter valueFormatter;

    public int getAxisLineColor() { return axisLineColor; }

    public void setAxisLineColor(int color) { this.axisLineColor = color; }

    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }

    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }

    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }

    /** Read by the stand-in chart to decide whether to draw the x labels. */
    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public int getGridColor() { return gridColor; }

    public void setGridColor(int color) { this.gridColor = color; }

    public float getGridLineWidth() { return gridLineWidth; }

    public void setGridLineWidth(float width) { this.gridLineWidth = width; }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        this.gridDash = new float[] {lineLength, spaceLength, phase};
    }

    public void setGranularityEnabled(boolean enabled) { this.granularityEnabled = enabled; }

    public float getGranularity() { return granularity; }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }

    public void setLabelCount(int count) { this.labelCount = count; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMinimum(float min) {
        this.customMin = true;
        this.axisMinimum = min;
    }

    public float getAxisMaximum() { return axisMaximum; }

    public void setAxisMaximum(float max) {
        this.customMax = true;
        this.axisMaximum = max;
    }

    /** True once setAxisMinimum was called (the stand-in chart falls back to 0 otherwise). */
    public boolean isAxisMinCustom() { return customMin; }

    /** True once setAxisMaximum was called (the stand-in chart falls back to the data's max y). */
    public boolean isAxisMaxCustom() { return customMax; }

    /** The formatter set by the app, or a plain number formatter when none was set. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : PLAIN;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) { this.valueFormatter = formatter; }
}
