// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts), written from the
// app's callers only. onDraw paints the BarData's entries as plain filled bars in their data
// set's color, scaled to the left axis range (its minimum/maximum, else 0..max y), each bar
// BarData.barWidth of its x slot wide, with the XAxis' formatted labels under them. There is no
// animation, zooming, touch handling, marker, legend, description, grid or axis-line drawing:
// those setters only store their values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import java.util.TreeSet;

/**
 * MPAndroidChart's BarChart extends BarLineChartBase; this stub extends View directly, so none of
 * Chart's other API exists here.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private MarkerView markerView;
    private boolean drawMarkers = true;
    private boolean autoScaleMinMaxEnabled;
    private boolean scaleEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private float minOffset = 15f; // dp
    private float extraTopOffset; // dp
    private float extraBottomOffset; // dp
    private final float[] zoom = {1f, 1f, 0f, 0f}; // scaleX, scaleY, x, y
    private float viewLeftX;
    private int animateYMillis;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    // ---- data ----

    public BarData getData() { return data; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() { return data; }

    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    // ---- parts ----

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setMarkerView(MarkerView markerView) { this.markerView = markerView; }

    public void setDrawMarkers(boolean enabled) { this.drawMarkers = enabled; }

    // ---- settings that are only stored ----

    public boolean isAutoScaleMinMaxEnabled() { return autoScaleMinMaxEnabled; }

    public void setAutoScaleMinMaxEnabled(boolean enabled) { this.autoScaleMinMaxEnabled = enabled; }

    public boolean isScaleEnabled() { return scaleEnabled; }

    public void setScaleEnabled(boolean enabled) { this.scaleEnabled = enabled; }

    public boolean isDoubleTapToZoomEnabled() { return doubleTapToZoomEnabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { this.doubleTapToZoomEnabled = enabled; }

    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }

    public float getMinOffset() { return minOffset; }

    public void setMinOffset(float offset) {
        this.minOffset = offset;
        invalidate();
    }

    public float getExtraTopOffset() { return extraTopOffset; }

    public void setExtraTopOffset(float offset) {
        this.extraTopOffset = offset;
        invalidate();
    }

    public float getExtraBottomOffset() { return extraBottomOffset; }

    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
        invalidate();
    }

    public void zoom(float scaleX, float scaleY, float x, float y) {
        zoom[0] = scaleX;
        zoom[1] = scaleY;
        zoom[2] = x;
        zoom[3] = y;
    }

    public void moveViewToX(float xValue) { this.viewLeftX = xValue; }

    public void animateY(int durationMillis) {
        this.animateYMillis = durationMillis;
        invalidate();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart's Chart paints its no-data
        // text.
        if (data == null || data.getEntryCount() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        float labelPx = labels ? xAxis.getTextSize() * density : 0f;

        float left = getPaddingLeft() + minOffset * density;
        float right = getWidth() - getPaddingRight() - minOffset * density;
        float top = getPaddingTop() + (minOffset + extraTopOffset) * density;
        float bottom = getHeight() - getPaddingBottom() - (minOffset + extraBottomOffset) * density
                - labelPx * 1.5f;
        if (right <= left || bottom <= top) {
            return;
        }

        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : 0f;
        float yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : data.getYMax();
        if (!(yMax > yMin)) {
            yMax = yMin + 1f;
        }
        float xMin = data.getXMin() - 0.5f;
        float slot = (right - left) / (data.getXMax() + 0.5f - xMin);
        float half = data.getBarWidth() * slot / 2f;
        float base = yPixel(0f, yMin, yMax, top, bottom);

        TreeSet<Float> xs = new TreeSet<>();
        for (BarDataSet set : data.getDataSets()) {
            barPaint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                float cx = left + (e.getX() - xMin) * slot;
                float y = yPixel(e.getY(), yMin, yMax, top, bottom);
                canvas.drawRect(cx - half, Math.min(y, base), cx + half, Math.max(y, base), barPaint);
                xs.add(e.getX());
            }
        }

        if (labels) {
            labelPaint.setTextSize(labelPx);
            for (float x : xs) {
                String text = xAxis.getValueFormatter().getFormattedValue(x, xAxis);
                if (text != null) {
                    // Labels are always drawn under the bars here, whatever XAxis.getPosition
                    // returns; MPAndroidChart places them by that position, which is TOP by
                    // default.
                    canvas.drawText(text, left + (x - xMin) * slot, bottom + labelPx * 1.2f, labelPaint);
                }
            }
        }
    }

    private static float yPixel(float value, float yMin, float yMax, float top, float bottom) {
        float clamped = Math.max(yMin, Math.min(yMax, value));
        return bottom - (clamped - yMin) / (yMax - yMin) * (bottom - top);
    }
}
