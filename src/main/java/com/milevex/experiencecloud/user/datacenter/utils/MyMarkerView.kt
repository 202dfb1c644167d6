/*
 * Fills the marker's single label from the highlighted entry each time the chart shows it, then
 * lets MarkerView lay it out.
 */
package com.milevex.experiencecloud.user.datacenter.utils

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.milevex.experiencecloud.R

/**
 * Shows the touched bar's value: the count for partType "1", else the bar's duration text.
 */
class MyMarkerView(
    context: Context,
    layoutRes: Int,
    private val barList: List<String>,
    private val partType: String
) : MarkerView(context, layoutRes) {
    private val text: TextView = findViewById(R.id.marker_text)

    override fun refreshContent(e: Entry, highlight: Highlight) {
        // Counts are float y values cut to whole numbers, so 3.0 gives "3". An x index outside
        // barList shows an empty label.
        text.text = if (partType == "1") e.y.toInt().toString()
        else barList.getOrElse(e.x.toInt()) { "" }
        // Called after the text is set, so the base class measures the new label.
        super.refreshContent(e, highlight)
    }
}
