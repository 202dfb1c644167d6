/*
 * Robolectric tests of DataCenterActivity against the server stub. One test opens the data centre
 * from the Mine tab, uploads a seven-second recording and checks that the count, total and average
 * durations and both ranks move to match, then switches the three cards. The other checks date
 * ordering and both date-picker refusals. Each open and card switch expects one throwable from
 * reloadBarChat before the views are read.
 */
package com.milevex.experiencecloud

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.milevex.experiencecloud.common.todayWithYMD
import com.milevex.experiencecloud.ui.files.data.Recording
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.upload.Uploader
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.datacenter.DataCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataCenterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read once per test; the file path, the rank query and the expected picker text all use this
     * same day.
     */
    private val today = todayWithYMD()

    /**
     * Creates the activity. Its requests answer off the main thread, so create returns first; the
     * chart's answer ends in the chart code's empty literals, and the counts and ranks are shown.
     */
    private fun open(intent: Intent? = null): DataCenterActivity {
        val activity = Robolectric.buildActivity(DataCenterActivity::class.java, intent).create().get()
        // Clearing the count lets the wait below tell a fresh answer apart from text set during
        // create.
        activity.findViewById<TextView>(R.id.upload_num).text = "" // no answer is handled before the looper runs
        // Waits until the chart throwable has been caught and both the count and the rank are
        // filled, in whichever order they arrive.
        assertFromChart(chartFailure { activity.text(R.id.upload_num) != "" && activity.text(R.id.upload_num_rank) != "" })
        return activity
    }

    /** Runs the main looper until an answer throws in the chart code and done holds; returns what it threw. */
    private fun chartFailure(done: () -> Boolean = { true }): Throwable {
        var chart: Throwable? = null
        // The first exception escaping the wait is kept as the chart's, and waiting goes on; any
        // later one fails the test.
        while (true) try {
            waitFor { chart != null && done() }
            return chart!!
        } catch (e: Exception) {
            if (chart != null) throw e
            chart = e
        }
    }

    /**
     * Walks the cause chain and passes if any frame of any cause ran in reloadBarChat.
     */
    private fun assertFromChart(e: Throwable) =
        assertTrue(generateSequence(e) { it.cause }.any { t -> t.stackTrace.any { it.methodName == "reloadBarChat" } })

    private fun DataCenterActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sums three TextViews found by name. For example, prefix upload_duration showing 1, 2 and 5
     * gives 3600+120+5 = 3725 seconds.
     */
    private fun DataCenterActivity.seconds(prefix: String) = listOf("hour" to 3600, "min" to 60, "sec" to 1)
        .sumOf { (unit, s) -> resources.getIdentifier("${prefix}_$unit", "id", packageName).let { text(it).toInt() * s } }

    private fun uploadSevenSeconds() {
        // The name has the shape that todayWithYMDHMS plus generateSixDigital produce.
        val name = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + (100000..999999).random() + ".aac"
        val file = File(app.getExternalFilesDir("records"), "${User.userId}/$today/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(adts(7))
        // Duration 7 is the amount the totals must grow by; the database is closed straight after
        // the insert.
        RecordingDB(app, User.userId).run { insert(Recording(name, name, file.path, name, today, 0, 7, 1, 0, "客户甲", "13800000000")); close() }
        var done: String? = null
        // Each failure lambda turns a null message into "failed", so done is set on every outcome
        // and the wait ends.
        Uploader.prepare({ Uploader.upload(file.path, { done = "ok" }, { done = it ?: "failed" }) }, { done = it ?: "failed" })
        waitFor { done != null }
        assertEquals("ok", done)
    }

    /** The stub's own answer to data/rank for today, with the app's session. */
    private fun stubRanks(): List<String> {
        // Posts today's range with the app's own session cookie, so the ranks are the stub's for
        // this signed-in user.
        val c = URL(Constant.threePartDataUrl).openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Cookie", Constant.requestSession)
        c.outputStream.use { it.write("start=$today&end=$today".toByteArray()) }
        val data = JSONObject.parseObject(c.inputStream.readBytes().decodeToString()).getJSONObject("data")
        return listOf(data.getString("num_rank"), data.getString("time_rank"))
    }

    @Test
    fun dataCentreShowsTheUsersUploadsRanksAndSwitchesCards() {
        signIn("zhangsan", "123456")
        val main = openTab(R.id.navigation_mine)
        main.findViewById<View>(R.id.datacenter_wrap).performClick()
        // The same intent is used for both opens.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DataCenterActivity::class.java.name, intent.component!!.className)
        val before = open(intent)
        val count = before.text(R.id.upload_num).toInt()
        val total = before.seconds("upload_duration")

        uploadSevenSeconds()
        signIn("zhangsan", "123456")
        val after = open(intent)
        // Splits seconds into hours, minutes and seconds: 3725 gives [1, 2, 5].
        fun hms(s: Int) = listOf(s / 3600, s % 3600 / 60, s % 60)
        assertEquals("${count + 1}", after.text(R.id.upload_num))
        assertEquals(hms(total + 7), hms(after.seconds("upload_duration")))
        // Integer division, e.g. 93 seconds over 3 uploads gives 31.
        assertEquals(hms((total + 7) / (count + 1)), hms(after.seconds("average_duration")))
        assertEquals(stubRanks(), listOf(after.text(R.id.upload_num_rank), after.text(R.id.upload_duration_rank)))

        // Each card switch reloads the chart, so another chart throwable is awaited before the
        // title is read. The last entry returns to the count card.
        for ((card, title) in listOf(R.id.upload_duration_view to "上传时长最近情况",
                R.id.average_duration_view to "录音平均时长最近情况", R.id.upload_num_view to "上传数量最近情况")) {
            after.findViewById<View>(card).performClick()
            assertFromChart(chartFailure())
            assertEquals(title, after.text(R.id.recent_score))
        }
    }

    @Test
    fun datePickersRefuseAStartAfterTheEndAndAnEndAfterToday() {
        signIn("zhangsan", "123456")
        val activity = open()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // True only when the first date is strictly later; an unparsable date gives false, not an
        // error.
        assertTrue(activity.compareDate("2026-01-02", "2026-01-01", sdf))
        assertFalse(activity.compareDate("2026-01-01", "2026-01-01", sdf))
        assertFalse(activity.compareDate("2026-01-01", "2026-01-02", sdf))
        assertFalse(activity.compareDate("not a date", "2026-01-01", sdf))

        // Tomorrow triggers both refusals: as a start it comes after the end, and as an end it
        // comes after today.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        for ((picker, refusal) in listOf(R.id.start_time to "结束日期不能早于起始日期", R.id.end_time to "结束日期不能早于当前日期")) {
            activity.findViewById<View>(picker).performClick()
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            dialog.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(refusal, ShadowToast.getTextOfLatestToast())
            // A refused pick must leave the field showing today.
            assertEquals(today, activity.text(picker))
        }
    }
}
