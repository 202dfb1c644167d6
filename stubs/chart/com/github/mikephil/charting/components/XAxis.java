// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components):
// AxisBase plus the label position and the public label width field the app sets.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    /** Label width the app writes directly; the stand-in chart does not use it. */
    public int mLabelWidth = 1;

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() { return position; }

    public void setPosition(XAxisPosition position) { this.position = position; }
}
