// Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data):
// the data sets of a bar chart, the bar width (fraction of one x slot) and the x/y bounds the
// stand-in BarChart draws with. Written from the app's callers only.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;
    private float xMin, xMax, yMax;
    private int entryCount;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public float getBarWidth() { return barWidth; }

    public void setBarWidth(float width) { this.barWidth = width; }

    /** Recomputes the bounds after the entries changed. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        entryCount = 0;
        for (BarDataSet set : dataSets) {
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMax = Math.max(yMax, e.getY());
                entryCount++;
            }
        }
        if (entryCount == 0) {
            xMin = xMax = yMax = 0f;
        }
    }

    public List<BarDataSet> getDataSets() { return Collections.unmodifiableList(dataSets); }

    public int getEntryCount() { return entryCount; }

    public float getXMin() { return xMin; }

    public float getXMax() { return xMax; }

    public float getYMax() { return yMax; }
}
