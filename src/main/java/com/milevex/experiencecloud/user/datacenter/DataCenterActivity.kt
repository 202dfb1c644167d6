/*
 * Shows a user's upload statistics: three selectable summary tiles, a start and end date, two rank
 * texts and a bar chart. On creation both dates are set to today. getData then sends three POST
 * requests: flag 1 for the totals, flag 3 for the ranks and flag 2 (through getColumn) for the
 * chart series. Each request runs on its own background thread and hands its response to parseJson
 * on the UI thread, which routes by flag; flag 2 goes through reloadBarChat, initData and
 * refreshBarChart. Every request reuses one paramsMap, and partType, set by tile taps, decides
 * which series is requested and how bar values are read and labelled.
 */
package com.milevex.experiencecloud.user.datacenter

import android.app.Activity
import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.google.android.material.textview.MaterialTextView
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.datacenter.utils.CustomBarChart
import com.milevex.experiencecloud.user.datacenter.utils.FlagEnum
import com.milevex.experiencecloud.user.datacenter.utils.HttpPassValue
import com.milevex.experiencecloud.user.datacenter.utils.MyMarkerView
import com.milevex.experiencecloud.user.datacenter.utils.TextViewUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.concurrent.thread

/**
 * All lateinit view fields are bound in initView, which onCreate calls right after setContentView,
 * so no listener or helper may read them before that point.
 */
class DataCenterActivity : Activity() {
    /**
     * These sizes and margins are read once in onCreate from the inflated layout, before any tap
     * changes them. Every tile handler restores sizes from them, so the layout's starting values
     * define the selected and unselected looks.
     */
    private var marginSelectLeft = 0
    private var marginSelectTop = 0
    private var marginNoSelectTop = 0
    private var selectWidth = 0
    private var selectHeight = 0
    private var noSelectWidth = 0
    private var noSelectHeight = 0
    /**
     * Base margins for the count text and value; the duration and average tile handlers place both
     * views 15 further left-margin than the upload-count handler does.
     */
    private var uploadNumLeft = 0
    private var uploadNumTextTop = 0
    private var uploadNumTop = 0
    private lateinit var uploadNumView: ImageView
    private lateinit var uploadDurationView: ImageView
    private lateinit var averageDurationView: ImageView
    private lateinit var mBarChart: BarChart
    private lateinit var mBarData: BarData

    private lateinit var uploadNum: TextView
    private lateinit var uploadNumText: TextView
    private lateinit var uploadNumUnit: TextView
    private lateinit var uploadDurationText: TextView
    private lateinit var uploadDurationHour: TextView
    private lateinit var uploadDurationHourUnit: TextView
    private lateinit var uploadDurationMin: TextView
    private lateinit var uploadDurationMinUnit: TextView
    private lateinit var uploadDurationSec: TextView
    private lateinit var uploadDurationSecUnit: TextView

    private lateinit var averageDurationText: TextView
    private lateinit var averageDurationHourUnit: TextView
    private lateinit var averageDurationMinUnit: TextView
    private lateinit var averageDurationSecUnit: TextView
    private lateinit var averageDurationHour: TextView
    private lateinit var averageDurationMin: TextView
    private lateinit var averageDurationSec: TextView

    private lateinit var uploadNumRank: TextView
    private lateinit var uploadDurationRank: TextView

    /**
     * Largest bar value of the last loaded series. setMRAxis uses it as the left axis maximum plus
     * 3, so a peak of 12 gives an axis from 0 to 15.
     */
    private var maxYValue = 0.0f
    /**
     * Created in onCreate with the yyyy-MM-dd pattern; the date texts, the dialog results and
     * compareDate all go through it, so the two date texts always hold strings in that pattern.
     */
    var sdf: SimpleDateFormat? = null

    lateinit var startTime: TextView
    lateinit var endTime: TextView
    /**
     * Replaced by a fresh instance on every tap of a date text, so each dialog opens on the
     * current day rather than on the date already shown; the dialog callback writes the picked day
     * into it.
     */
    var calendar: Calendar? = null

    /**
     * Filled in initView and handed whole to TextViewUtil.setTextColorFun together with the flag
     * of the tapped tile.
     */
    private val textViewMap: MutableMap<String, TextView> = HashMap()
    /**
     * One map shared by every request. getParamsMap clears it before each new set of parameters,
     * so getData must take a copy before its thread starts.
     */
    private var paramsMap: MutableMap<String, String>? = null
    /**
     * Raw "num" strings of the last series when partType is not "1"; initData rebuilds it and
     * setLegend passes it to MyMarkerView.
     */
    private val barList = ArrayList<String>()
    /**
     * X-axis labels where index i labels the bar at x = i; rebuilt by each reloadBarChat, so the
     * chart helpers that read it only work after the first flag-2 response.
     */
    private lateinit var xValues: ArrayList<String>
    /**
     * "1", "2" or "3", set by the three tile handlers. getColumn sends it as "type", initData uses
     * it to choose plain numbers or time strings, and the left-axis formatter uses it to choose
     * integer labels.
     */
    private var partType = "1"
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Fixed when the activity is constructed, so it does not advance if the screen stays open past
     * midnight; it is compared with sdf strings, which use the same yyyy-MM-dd pattern.
     */
    val todayDate: String = simpleDateFormat.format(Date(System.currentTimeMillis()))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view fields are bound here, so this call must stay before any field access below.
        setContentView(R.layout.data_center)
        initView() //获取控件
        if (sdf == null) { // 简单时间格式
            sdf = SimpleDateFormat(
                "yyyy-MM-dd", Locale.US
            )
        }
        // Today's date in sdf form serves as both the initial start and end text and as the range
        // of the first three requests.
        val currentTime = sdf!!.format(Date()) // 当前时间
        val textView = findViewById<TextView>(R.id.title_textView)
        textView.text = ""
        val backButton: ImageView = findViewById(R.id.back_button)
        // Before closing, restores the clickable and enabled flags on the views held in Constant.
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Constant.textView.isClickable = true
                Constant.imageView.isEnabled = true
                finish()
            }
        })
        startTime.text = currentTime
        endTime.text = currentTime
        // Margins fall back to 0 when a view's params are not margin params; the upload-count tile
        // provides the selected values and the duration tile provides the unselected ones.
        marginSelectLeft = (uploadNumView.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        marginSelectTop = (uploadNumView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        marginNoSelectTop = (uploadDurationView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        // Width and height are copied as stored in the params, so a layout constant such as
        // MATCH_PARENT would be copied as that constant rather than as a measured size.
        selectHeight = uploadNumView.layoutParams.height
        selectWidth = uploadNumView.layoutParams.width
        noSelectHeight = uploadDurationView.layoutParams.height
        noSelectWidth = uploadDurationView.layoutParams.width
        // The count text takes its left margin from itself, but its top margin from the duration
        // tile's label and hour value, so the count tile's text lines up with the other tiles'
        // text.
        uploadNumLeft = (uploadNumText.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        uploadNumTextTop = (uploadDurationText.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        uploadNumTop = (uploadDurationHour.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0


        // Selects the upload-count tile: sets partType "1" and requests that series, highlights
        // this tile, sets it to the selected size and margins, shrinks the other two tiles and
        // moves the count text back to its base left margin.
        uploadNumView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TextViewUtil.setTextColorFun(textViewMap, FlagEnum.UPLOADNUM.value)
                // params is the same object as uploadNumView.layoutParams, so the height and width
                // written below already sit in it when getMarginParams receives it.
                var params = uploadNumView.layoutParams
                var recentScore = findViewById<MaterialTextView>(R.id.recent_score)
                recentScore.setText("上传数量最近情况")
                // partType has to be set before getColumn, which reads it into the "type"
                // parameter of the chart request.
                partType = "1"
                getColumn(startTime.text as String, endTime.text as String)
                setBackgroud(FlagEnum.UPLOADNUM.value)
                uploadNumView.layoutParams.height = selectHeight
                uploadNumView.layoutParams.width = selectWidth
                uploadNumView.setLayoutParams(
                    TextViewUtil.getMarginParams(
                        params,
                        FlagEnum.UPLOADNUM.value,
                        marginSelectLeft,
                        marginSelectTop
                    )
                )
                uploadNumView.requestLayout()
                // Unselected tiles get their size back from the captured values and take margins
                // from getNoSelectMarginParams with the unselected top margin; each
                // setLayoutParams is followed by requestLayout.
                uploadDurationView.layoutParams.height = noSelectHeight
                uploadDurationView.layoutParams.width = noSelectWidth
                uploadDurationView.setLayoutParams(
                    TextViewUtil.getNoSelectMarginParams(
                        uploadDurationView.layoutParams,
                        FlagEnum.UPLOADDURATION.value,
                        marginSelectLeft,
                        marginNoSelectTop
                    )
                )
                uploadDurationView.requestLayout()
                averageDurationView.layoutParams.height = noSelectHeight
                averageDurationView.layoutParams.width = noSelectWidth
                averageDurationView.setLayoutParams(
                    TextViewUtil.getNoSelectMarginParams(
                        averageDurationView.layoutParams,
                        FlagEnum.AVERAGEDURATION.value,
                        marginSelectLeft,
                        marginNoSelectTop
                    )
                )
                averageDurationView.requestLayout()


                // In the upload-count state the count label and value sit at uploadNumLeft; the
                // other two handlers use uploadNumLeft + 15.
                TextViewUtil.setTextMargin(uploadNumText, uploadNumLeft, uploadNumTextTop, 0, 0)
                uploadNumText.requestLayout()
                TextViewUtil.setTextMargin(uploadNum, uploadNumLeft, uploadNumTop, 0, 0)
                uploadNum.requestLayout()
            }

        })


        // Selects the upload-duration tile with partType "2"; the sizes, margins and backgrounds
        // follow the same pattern as the upload-count handler, with the roles swapped.
        uploadDurationView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TextViewUtil.setTextColorFun(textViewMap, FlagEnum.UPLOADDURATION.value)
                var params = uploadDurationView.layoutParams
                var recentScore = findViewById<MaterialTextView>(R.id.recent_score)
                recentScore.setText("上传时长最近情况")
                partType = "2"
                getColumn(startTime.text as String, endTime.text as String)
                setBackgroud(FlagEnum.UPLOADDURATION.value)
                uploadNumView.layoutParams.height = noSelectHeight
                uploadNumView.layoutParams.width = noSelectWidth
                uploadNumView.setLayoutParams(
                    TextViewUtil.getNoSelectMarginParams(
                        uploadNumView.layoutParams, FlagEnum.UPLOADNUM.value,
                        marginSelectLeft, marginNoSelectTop
                    )
                )
                uploadNumView.requestLayout()


                uploadDurationView.layoutParams.height = selectHeight
                uploadDurationView.layoutParams.width = selectWidth
                uploadDurationView.setLayoutParams(
                    TextViewUtil.getMarginParams(
                        params,
                        FlagEnum.UPLOADDURATION.value,
                        marginSelectLeft,
                        marginSelectTop
                    )
                )
                uploadDurationView.requestLayout()

                averageDurationView.layoutParams.height = noSelectHeight
                averageDurationView.layoutParams.width = noSelectWidth
                averageDurationView.setLayoutParams(
                    TextViewUtil.getNoSelectMarginParams(
                        averageDurationView.layoutParams,
                        FlagEnum.AVERAGEDURATION.value,
                        marginSelectLeft,
                        marginNoSelectTop
                    )
                )
                averageDurationView.requestLayout()

                // With this tile selected, the count label and value move 15 to the right of their
                // base left margin.
                TextViewUtil.setTextMargin(
                    uploadNumText,
                    uploadNumLeft + 15,
                    uploadNumTextTop,
                    0,
                    0
                )
                uploadNumText.requestLayout()

                TextViewUtil.setTextMargin(uploadNum, uploadNumLeft + 15, uploadNumTop, 0, 0)
                uploadNum.requestLayout()
            }

        })




        // Selects the average-duration tile with partType "3"; each tile is resized independently,
        // so the order in which the three views are updated does not change the result.
        averageDurationView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TextViewUtil.setTextColorFun(textViewMap, FlagEnum.AVERAGEDURATION.value)
                var params = averageDurationView.layoutParams
                var recentScore = findViewById<MaterialTextView>(R.id.recent_score)
                recentScore.setText("录音平均时长最近情况")
                partType = "3"
                getColumn(startTime.text as String, endTime.text as String)
                setBackgroud(FlagEnum.AVERAGEDURATION.value)
                uploadDurationView.layoutParams.height = noSelectHeight
                uploadDurationView.layoutParams.width = noSelectWidth
                uploadDurationView.setLayoutParams(
                    TextViewUtil.getNoSelectMarginParams(

                        uploadDurationView.layoutParams, FlagEnum.UPLOADDURATION.value,
                        marginSelectLeft, marginNoSelectTop
                    )
                )
                uploadDurationView.requestLayout()


                uploadNumView.layoutParams.height = noSelectHeight
                uploadNumView.layoutParams.width = noSelectWidth
                uploadNumView.setLayoutParams(
                    TextViewUtil.getNoSelectMarginParams(
                        uploadNumView.layoutParams, FlagEnum.UPLOADNUM.value,
                        marginSelectLeft, marginNoSelectTop
                    )
                )
                uploadNumView.requestLayout()

                averageDurationView.layoutParams.height = selectHeight
                averageDurationView.layoutParams.width = selectWidth


                averageDurationView.setLayoutParams(
                    TextViewUtil.getMarginParams(
                        params,
                        FlagEnum.AVERAGEDURATION.value,
                        marginSelectLeft,
                        marginSelectTop
                    )
                )
                averageDurationView.requestLayout()

                TextViewUtil.setTextMargin(uploadNumText,uploadNumLeft + 15, uploadNumTextTop, 0, 0)
                uploadNumText.requestLayout()
                TextViewUtil.setTextMargin(uploadNum, uploadNumLeft + 15, uploadNumTop, 0, 0)
                uploadNum.requestLayout()
            }

        })



        // Changes the start date through a date picker. The picked start is refused when it is
        // later than the shown end date, or when the shown end date is later than todayDate;
        // otherwise the totals, ranks and chart are requested again.
        startTime.setOnClickListener {
            if (calendar != null) {
                calendar = null
            }
            // Only year, month and day are overwritten later; the time of day stays, but sdf's
            // pattern drops it.
            calendar = Calendar.getInstance()
            //绑定监听器(How the parent is notified that the date is set.)
            DatePickerDialog(this@DataCenterActivity,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        calendar!!.set(Calendar.YEAR, year)
                        calendar!!.set(Calendar.MONTH, month)
                        calendar!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        // compareDate(picked start, shown end) is true only when the start falls
                        // strictly after the end, so choosing the same day as the end is accepted.
                        if (compareDate(sdf!!.format(calendar!!.time), endTime.text.toString(), sdf!!)) {
                            Toast.makeText(
                                this@DataCenterActivity,
                                "结束日期不能早于起始日期",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // This check reads the end date already shown, not the picked start.
                            if (compareDate(endTime.text.toString(), todayDate, sdf!!)) {
                                Toast.makeText(
                                    this@DataCenterActivity,
                                    "开始日期不能早于当前日期",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // getParamsMap clears the shared map before the new start and end
                                // go in; getData copies it, so the later getColumn can clear and
                                // refill it for the chart request without changing the two
                                // requests already started.
                                startTime.text = sdf!!.format(calendar!!.time)
                                paramsMap = getParamsMap()
                                paramsMap!!.put("start", sdf!!.format(calendar!!.time))
                                paramsMap!!.put("end", endTime.text.toString())
                                getData(Constant.firstPartDataUrl, 1, paramsMap)
                                getData(Constant.threePartDataUrl, 3, paramsMap)
                                // getColumn also sends the current partType, so the chart follows
                                // the selected tile.
                                getColumn(sdf!!.format(calendar!!.time), endTime.text.toString())
                            }
                        }
                    }

                }, calendar!!.get(Calendar.YEAR), //传入年份
                calendar!!.get(Calendar.MONTH), //传入月份
                //注意，月份是从0-11表示1-12月
                calendar!!.get(Calendar.DAY_OF_MONTH) //传入天数
            ).show()
        }





        // Changes the end date through a date picker. An accepted end is never before the shown
        // start and never after todayDate; equal days pass both checks because compareDate
        // compares strictly.
        endTime.setOnClickListener {
            if (calendar != null) {
                calendar = null
            }
            calendar = Calendar.getInstance()
            //绑定监听器(How the parent is notified that the date is set.)
            DatePickerDialog(
                this@DataCenterActivity, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        calendar!!.set(Calendar.YEAR, year)
                        calendar!!.set(Calendar.MONTH, month)
                        calendar!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        // Refused when the shown start is strictly later than the picked end, for
                        // example a start two days after the picked end.
                        if (compareDate(startTime.text.toString(), sdf!!.format(calendar!!.time), sdf!!)) {
                            Toast.makeText(
                                this@DataCenterActivity,
                                "结束日期不能早于起始日期",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Refused when the picked end is later than today, so the range cannot
                            // reach into the future.
                            if (compareDate(sdf!!.format(calendar!!.time), todayDate, sdf!!)) {
                                Toast.makeText(
                                    this@DataCenterActivity,
                                    "结束日期不能早于当前日期",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // The same refresh sequence as the start handler: flag 1 and flag
                                // 3 with start and end, then the chart request, which also carries
                                // the type.
                                endTime.text = sdf!!.format(calendar!!.time)
                                paramsMap = getParamsMap()
                                paramsMap!!.put("start", startTime.text.toString())
                                paramsMap!!.put("end", sdf!!.format(calendar!!.time))
                                getData(Constant.firstPartDataUrl, 1, paramsMap)
                                getData(Constant.threePartDataUrl, 3, paramsMap)
                                getColumn(startTime.text.toString(), sdf!!.format(calendar!!.time))
                            }
                        }
                    }

                }, calendar!!.get(Calendar.YEAR), //传入年份
                calendar!!.get(Calendar.MONTH), //传入月份
                //注意，月份是从0-11表示1-12月
                calendar!!.get(Calendar.DAY_OF_MONTH) //传入天数
            ).show()
        }

        // The first load uses today as both bounds.
        paramsMap = getParamsMap()
        paramsMap!!.put("start", currentTime)
        paramsMap!!.put("end", currentTime)
        //请求数据
        getData(Constant.firstPartDataUrl, 1, paramsMap)
        getData(Constant.threePartDataUrl, 3, paramsMap)
        getColumn(currentTime, currentTime)

        // The chart is widened to the default display width in pixels. This runs before any
        // response is parsed, because responses are posted to the UI thread and cannot run until
        // onCreate returns.
        findViewById<CustomBarChart>(R.id.bar_chart).layoutParams.width = windowManager.defaultDisplay.width
    }


    /**
     * 获取控件
     */
    private fun initView() {
        // Every lookup must match a view in R.layout.data_center; a view missing from the layout
        // leaves its lateinit field holding null from findViewById.
        uploadNumView = findViewById(R.id.upload_num_view)
        uploadDurationView = findViewById(R.id.upload_duration_view)
        averageDurationView = findViewById(R.id.average_duration_view)

        startTime = findViewById(R.id.start_time)
        endTime = findViewById(R.id.end_time)

        uploadNum = findViewById(R.id.upload_num)
        uploadNumText = findViewById(R.id.upload_num_text)
        uploadNumUnit = findViewById(R.id.upload_num_unit)

        uploadDurationText = findViewById(R.id.upload_duration_text)

        uploadDurationHour = findViewById(R.id.upload_duration_hour)
        uploadDurationHourUnit = findViewById(R.id.upload_duration_hour_unit)

        uploadDurationMin = findViewById(R.id.upload_duration_min)
        uploadDurationMinUnit = findViewById(R.id.upload_duration_min_unit)

        uploadDurationSec = findViewById(R.id.upload_duration_sec)
        uploadDurationSecUnit = findViewById(R.id.upload_duration_sec_unit)

        averageDurationText = findViewById(R.id.average_duration_text)

        averageDurationHourUnit = findViewById(R.id.average_duration_hour_unit)
        averageDurationMinUnit = findViewById(R.id.average_duration_min_unit)
        averageDurationSecUnit = findViewById(R.id.average_duration_sec_unit)

        averageDurationHour = findViewById(R.id.average_duration_hour)
        averageDurationMin = findViewById(R.id.average_duration_min)
        averageDurationSec = findViewById(R.id.average_duration_sec)

        uploadNumRank = findViewById(R.id.upload_num_rank)
        uploadDurationRank = findViewById(R.id.upload_duration_rank)

        // Seventeen views are registered under fixed keys; the value views use keys ending in
        // "FF", and the labels and units use their field names.
        textViewMap["uploadNumFF"] = uploadNum
        textViewMap["uploadDurationHourFF"] = uploadDurationHour
        textViewMap["uploadDurationMinFF"] = uploadDurationMin
        textViewMap["uploadDurationSecFF"] = uploadDurationSec
        textViewMap["averageDurationHourFF"] = averageDurationHour
        textViewMap["averageDurationMinFF"] = averageDurationMin
        textViewMap["averageDurationFF"] = averageDurationSec
        textViewMap["uploadNumText"] = uploadNumText
        textViewMap["uploadNumUnit"] = uploadNumUnit
        textViewMap["uploadDurationText"] = uploadDurationText
        textViewMap["uploadDurationHourUnit"] = uploadDurationHourUnit
        textViewMap["uploadDurationMinUnit"] = uploadDurationMinUnit
        textViewMap["uploadDurationSecUnit"] = uploadDurationSecUnit
        textViewMap["averageDurationText"] = averageDurationText
        textViewMap["averageDurationHourUnit"] = averageDurationHourUnit
        textViewMap["averageDurationMinUnit"] = averageDurationMinUnit
        textViewMap["averageDurationSecUnit"] = averageDurationSecUnit
    }


    /**
     * 日期比较，起始日期晚于结束日期时返回true
     */
    fun compareDate(startTime: String, endTime: String, sdf: SimpleDateFormat): Boolean {
        // Both strings are parsed with the given format and compared by epoch milliseconds.
        try {
            val date = sdf.parse(startTime)
            val date2 = sdf.parse(endTime)
            // Strictly greater, so equal dates give false: a start on the same day as the end
            // counts as valid.
            if (date.time > date2.time) {
                return true
            }
        } catch (e: Exception) {
            // Any parse failure returns false, so a malformed date string never blocks the
            // caller's change.
            return false
        }
        return false
    }

    /**
     * 设置选中
     */
    private fun setBackgroud(flag: Int) {
        // Flag 1 highlights uploadNumView, 2 highlights uploadDurationView, and any other value
        // highlights averageDurationView; each branch gives exactly one tile selected_tab and the
        // other two noselect.
        if (flag == 1) {
            uploadDurationView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.noselect,
                    null
                )
            )
            uploadNumView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.selected_tab,
                    null
                )
            )
            averageDurationView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.noselect,
                    null
                )
            )
        } else if (flag == 2) {
            uploadDurationView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.selected_tab,
                    null
                )
            )
            uploadNumView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.noselect,
                    null
                )
            )
            averageDurationView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.noselect,
                    null
                )
            )
        } else {
            uploadDurationView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.noselect,
                    null
                )
            )
            uploadNumView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.noselect,
                    null
                )
            )
            averageDurationView.setBackground(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.selected_tab,
                    null
                )
            )
        }
    }

    /**
     * Map参数，封装
     */
    fun  getParamsMap(): MutableMap<String, String> {
        // The map is created on first use; later calls return the same instance.
        if (paramsMap == null) {
            paramsMap = HashMap<String, String>()
        }
        // Clearing the shared instance removes entries that any earlier holder of the reference
        // can also see, which is why getData copies the map before its thread runs.
        paramsMap!!.clear()
        return paramsMap!!
    }

    /**
     * 请求数据
     */
    fun getData(url: String, flag: Int, paramsMap: Map<String, String>?) {
        // The request runs off the main thread with a copy of the shared map, which the next call
        // clears; the answer is parsed back on the main thread.
        val params = paramsMap?.toMap()
        // Each call starts a new thread and nothing orders the responses, so a response that
        // arrives late can overwrite views filled by a newer request.
        thread {
            val dataContent = HttpPassValue.HttppostResponse(url, params)
            // parseJson writes views and shows toasts, so it has to run on the UI thread.
            runOnUiThread { this.parseJson(dataContent, flag) }
        }
    }


    /**
     * 解析得到的json数据
     */
    private fun parseJson(dataContent: String, flag: Int) {
        // A response that parses as neither a JSON object nor an array only produces a toast.
        if (isJSONValid(dataContent)) {
            val json = JSONObject.parseObject(dataContent)
            val integer = json.getInteger("errcode")
            // Only an errcode of exactly 0 counts as success; a missing errcode is treated as an
            // error, and the server's "message" is shown.
            if (integer == null || integer != 0) {
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
            } else {
                //解析柱状图数据
                if (flag == 2) {
                    // The chart response's "data" must be a JSON array; each element is read by
                    // initData.
                    val toJSONString = json.get("data")
                    val allData: JSONArray = JSONObject.parseArray(toJSONString.toString())
                    reloadBarChat(allData);
                }
                if (flag == 1) {

                    val toJSONString = json.get("data")
                    val array: JSONObject = JSONObject.parseObject(toJSONString.toString())
                    // The totals response's "data" object supplies upload_count, upload_time and
                    // upload_avg.
                    uploadNum.text = array.getString("upload_count")
                    // upload_time and upload_avg are split on single spaces into at least three
                    // tokens; token 0 fills the hour view, token 1 the minute view with "min"
                    // removed (for example "20min" shows "20"), and token 2 the second view.
                    uploadDurationHour.text =
                        array.getString("upload_time").split(" ".toRegex()).toTypedArray()[0].replace("", "", false)
                    uploadDurationMin.text =
                        array.getString("upload_time").split(" ".toRegex()).toTypedArray()[1].replace("min", "", false)
                    uploadDurationSec.text =
                        array.getString("upload_time").split(" ".toRegex()).toTypedArray()[2].replace("", "", false)

                    averageDurationHour.text = array.getString("upload_avg").split(" ".toRegex()).toTypedArray()[0].replace(
                        "",
                        "",
                        false
                    )
                    averageDurationMin.text = array.getString("upload_avg").split(" ".toRegex()).toTypedArray()[1].replace(
                        "min",
                        "",
                        false
                    )
                    averageDurationSec.text = array.getString("upload_avg").split(" ".toRegex()).toTypedArray()[2].replace(
                        "",
                        "",
                        false
                    )

                } else if (flag == 3) {
                    val toJSONString = json.get("data")
                    val array: JSONObject = JSONObject.parseObject(toJSONString.toString())
                    // The ranks response's "data" object supplies num_rank and time_rank as plain
                    // text.
                    uploadNumRank.text = array.getString("num_rank")
                    uploadDurationRank.text = array.getString("time_rank")
                } else {
                    if (partType == "1") {
                        val toJSONString = json.get("data")
                        JSONObject.parseArray(toJSONString.toString())
                    }
                }
            }
        } else {
            Toast.makeText(this, "服务器返回非法的JSON对象", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 判断是否是json对象
     */
    fun isJSONValid(test: String?): Boolean {
        // A failed request gives null, which fastjson parses to null without an exception.
        if (test.isNullOrEmpty()) return false
        // A string passes if it parses as an object or, failing that, as an array; only
        // JSONException is caught here.
        try {
            JSONObject.parseObject(test)
        } catch (ex: JSONException) {
            try {
                JSONObject.parseArray(test)
            } catch (ex1: JSONException) {
                return false
            }
        }
        // Reached when either parse succeeds.
        return true
    }

    /**
     * 封装参数 根据类型获取柱状图数据
     */
    fun getColumn(startDate:String,endDate:String) {
        // Clears the shared map and adds start, end and the current partType; tile handlers set
        // partType before calling this.
        paramsMap = getParamsMap()
        paramsMap!!.put("start", startDate)
        paramsMap!!.put("end", endDate)
        paramsMap!!.put("type", partType)

        // The chart response comes back with flag 2, which parseJson routes to reloadBarChat.
        getData(Constant.twoPartDataUrl, 2, paramsMap)
    }

    /**
     * 柱状图数据更新
     */
    private fun reloadBarChat(allData: JSONArray) {
        // A zoom factor of 0 on X is clamped by the chart to its minimum X scale, which undoes the
        // zoom that the last setMRAxis applied before the new series goes in.
        mBarChart = findViewById(R.id.bar_chart)
        mBarChart.zoom(0f, 1f, 0f, 0f)

        val yValues = ArrayList<BarEntry>()
        xValues = ArrayList()

        initData(allData, yValues)

        // The data set gets an empty label and hides the values above the bars; highlighted bars
        // are drawn in rgb(39, 211, 138).
        val set = BarDataSet(yValues, "")
        set.color = Color.parseColor("")
        set.highLightColor = Color.rgb(39, 211, 138)
        set.setDrawValues(false)
        // mBarData is replaced on every load; setLegend assigns it to the chart during
        // refreshBarChart.
        mBarData = BarData(set)
        refreshBarChart()
    }

    /**
     * 解析从后台获取到的柱状图数据
     */
    private fun initData(allData: JSONArray, yValues: ArrayList<BarEntry>) {
        // barList and maxYValue are reset so nothing from the previous series remains; xValues was
        // already replaced by reloadBarChat.
        barList.clear()
        maxYValue = 0f;
        var time: String = ""
        var yvar: String = ""
        var i = 0
        for (one in allData) {
            val json = JSONObject.parseObject(one.toString())
            // The x label joins pieces 1 and 2 of the split "time" value with "-"; a value that
            // splits into fewer than three pieces throws.
            time =
                json.get("time").toString().split(*charArrayOf())[1] + "-" + json.get("time").toString().split(
                    *charArrayOf()
                )[2]
            // For partType "2" and "3", num is a duration string: the raw text goes to barList for
            // the marker and the bar height is switchTime's result. For "1", num is used directly
            // as a number.
            if (partType != "1") {
                var timeVar = json.get("num").toString()
                barList.add(timeVar)
                yvar = switchTime(timeVar).toFloat().toString()
            } else {
                yvar = json.get("num").toString()
            }

            // Tracking starts at 0, so an empty series, or one with no positive value, leaves the
            // axis maximum at 3.
            if (yvar.toFloat() > maxYValue) {
                maxYValue = yvar.toFloat()
            }
            xValues.add(time)
            // Bars sit at x = 0, 1, 2, ... in response order, so xValues[i] labels bar i; three
            // elements give x 0, 1 and 2.
            yValues.add(BarEntry(i.toFloat(), yvar.toFloat()))
            i++
        }
    }

    /**
     * Converts a duration string of three space-separated tokens into a number of hours as text:
     * hour + min/60 + second/3600, where the minute token has "min" removed.
     */
    private fun switchTime(timeString: String): String {
        var time = "0"
        // Any failure while splitting, parsing or formatting leaves the result at "0", so a bar
        // whose duration cannot be read is drawn at height 0 instead of stopping the chart.
        try {
            var timeArray = timeString.split(*charArrayOf())
            var hour = timeArray[0].split("")[0].toDouble()
            var min = timeArray[1].split("min")[0].toDouble()
            var second = timeArray[2].split("")[0].toDouble()
            var secondHours = String.format("", second/3600).toDouble()
            time = (hour + String.format("", min/60).toDouble() + secondHours).toString()
        } catch (e:Exception) {

        }
        return time

    }

    /**
     * Requires reloadBarChat to have set mBarData and xValues. setLegend runs first because it
     * assigns the data, so barData below is not null, and setMRAxis runs last because its
     * scrolling and zoom need the data in place.
     */
    fun refreshBarChart() {
        setLegend()
        setXAxis()
        // Both the data and the chart are told about the change so that axis ranges are recomputed
        // before invalidate redraws.
        mBarChart.barData.notifyDataChanged()
        mBarChart.notifyDataSetChanged()
        mBarChart.invalidate()
        mBarChart.isAutoScaleMinMaxEnabled = true
        setMRAxis()
    }

    fun setLegend() {
        val description = mBarChart.description
        description.isEnabled = false
        // A new marker is built on each refresh, so it always receives the current barList and
        // partType.
        val markerView = MyMarkerView(this, R.layout.content_marker_view, barList, partType)
        //设置数据
        mBarChart.data = mBarData
        mBarChart.setDrawMarkers(true);
        mBarChart.setMarkerView(markerView);
        mBarChart.isScaleEnabled = false //禁止放大缩小
        mBarChart.minOffset = 1f
        // Bars are one x unit apart; more than three bars get width 0.3, fewer get the narrower
        // 0.1.
        if (xValues.size > 3) {
            mBarData.barWidth = 0.3f
        } else {
            mBarData.barWidth = 0.1f
        }
        val legend = mBarChart.legend
        legend.isEnabled = false
        mBarChart.extraBottomOffset = 14f;
        mBarChart.extraTopOffset = 10f;
        // The later call leaves the top offset at 20.
        mBarChart.setExtraTopOffset(20f)
        mBarChart.isAutoScaleMinMaxEnabled = true
        mBarChart.isDoubleTapToZoomEnabled = false
    }

    private fun setXAxis() {
        // 获取 x 轴的标示
        val xAxis = mBarChart.xAxis
        // 设置显示位置
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //设置x轴颜色
        xAxis.setAxisLineColor(Color.parseColor(""))

        // One label per bar; with granularity 1, labels only fall on whole x values.
        xAxis.setLabelCount(xValues.size) //设置文字数量
        xAxis.position = XAxis.XAxisPosition.BOTTOM // 设置 x 轴显示在底部
        xAxis.setDrawGridLines(false) // 不设置网格线
        xAxis.textSize = 11f // 设置 坐标数字大小
        xAxis.mLabelWidth = 10
        xAxis.setGranularityEnabled(true) //启用最小间隔
        xAxis.granularity = 1f //最小间隔为1
        // Maps an x value to its label by index; an index outside xValues falls back to the number
        // itself, so 7 with five labels shows "7".
        xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getDecimalDigits(): Int {
                return 0
            }

            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                return try {
                    xValues[value.toInt()]
                } catch (e: Exception) {
                    value.toInt().toString()
                }
            }

        }

    }

    private fun setMRAxis() {
        val rightAxis = mBarChart.axisRight
        rightAxis.isEnabled = false
        val leftAxis = mBarChart.axisLeft
        // The Y range runs from 0 to maxYValue + 3, so the tallest bar never touches the top.
        leftAxis.axisMinimum = 0f // 设置 Y 轴 最小坐标，为 0
        // Y-axis labels are integers for partType "1"; other types go through the formatter's else
        // branch.
        leftAxis.axisMaximum = maxYValue + 3f
        leftAxis.setDrawAxisLine(false) // 不绘制 Y 轴 线条
        leftAxis.setDrawGridLines(true)
        leftAxis.setDrawLabels(true)
        leftAxis.gridColor = Color.parseColor("")
        leftAxis.gridLineWidth = 0.5F
        leftAxis.textSize = 11f // 设置 坐标数字大小
        leftAxis.enableGridDashedLine(0.2F, 0.2F, 0.2F) //虚线
        leftAxis.setGranularityEnabled(true) //启用最小间隔
        leftAxis.axisLineColor = Color.parseColor("")
        leftAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                return if (partType == "1") {
                    value.toInt().toString()
                } else {
                    (String.format("", value)).toFloat().toString() + ""
                }

            }

            override fun getDecimalDigits(): Int {
                return 0
            }

        }

        // Zooming X by size/7 leaves about seven bars across the width: 14 bars give a factor of
        // 2. Fewer than seven bars give a factor below 1, which is clamped to the minimum scale,
        // so all bars show.
        var labelCount = xValues.size.toFloat()/7
        // Scrolls so the last bar, the most recent entry in response order, is in view.
        mBarChart.moveViewToX(xValues.size - 1f)
        // A Y factor of 0 is clamped in the same way, so only the X scale changes.
        mBarChart.zoom(labelCount, 0f, 0f, 0f);
        mBarChart.animateY(1000) //y轴动画
        mBarChart.isScaleEnabled = false
        mBarChart.setTouchEnabled(true)
        mBarChart.setDragEnabled(true)
        mBarChart.requestLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
