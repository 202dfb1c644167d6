// Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components):
// a RelativeLayout holding the inflated marker layout; subclasses fill it in refreshContent.
// The stand-in chart only stores it and never draws it.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Called with the highlighted entry; subclasses update their views, then call super. */
    public void refreshContent(Entry e, Highlight highlight) {
        requestLayout();
    }
}
