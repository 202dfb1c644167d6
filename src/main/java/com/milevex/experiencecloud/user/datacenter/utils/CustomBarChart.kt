package com.milevex.experiencecloud.user.datacenter.utils

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.charts.BarChart

/**
 * The data centre's bar chart, declared in data_center.xml.
 */
class CustomBarChart(context: Context, attrs: AttributeSet?) : BarChart(context, attrs)
