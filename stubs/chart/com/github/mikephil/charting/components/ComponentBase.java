// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components):
// the enabled flag and text size shared by the chart's parts. Written from the app's callers only.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f; // dp

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public float getTextSize() { return textSize; }

    public void setTextSize(float size) { this.textSize = size; }
}
