/*
 * Robolectric tests of the files tab. Each test plants recordings with record(), which writes each
 * file to disk and adds its row to the user's RecordingDB, then opens the tab and reads the
 * RecyclerView's rows back by view id. record() also registers each file's duration with the
 * shadow media retriever and media player, so both the listing and playback see a real length.
 * rows() collects text from every row that has a given view, while row() picks the n-th recording
 * row. Each test signs in first, because record() files everything under User.userId.
 */
package com.milevex.experiencecloud

import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milevex.experiencecloud.audio.PLYState
import com.milevex.experiencecloud.audio.Player
import com.milevex.experiencecloud.common.todayWithYMD
import com.milevex.experiencecloud.ui.files.data.Recording
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.user.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * rows() and row() read only the children the RecyclerView has laid out, so this screen size
 * decides how many rows they can see.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A recording as the recorder leaves it: the file's bytes and its row in the user's database (size and duration 0). */
    private fun record(day: String, hms: String, bytes: ByteArray, ms: Int, autoUpload: Int = 1): Recording {
        // Six random digits keep two recordings made in the same second apart; the digits also go
        // into the id and the fourth field.
        val digits = (100000..999999).random().toString()
        // Example: day 2025-01-02 and hms 080000 give 20250102080000, then the six digits, then
        // .aac. The upload test relies on the first eight characters being the date.
        val name = day.replace("-", "") + hms + digits + ".aac"
        val file = File(app.getExternalFilesDir("records"), "${User.userId}/$day/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        // Without this registered duration the retriever has no length to report for the file.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
        // MediaInfo gives the shadow player this duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(ms, 0))
        val r = Recording(digits + hms, name, file.path, day + digits, day, 0, 0, autoUpload)
        // The insert must succeed, and the handle is closed before the tab opens the database
        // itself.
        RecordingDB(app, User.userId).run { assertTrue(insert(r)); close() }
        return r
    }

    private fun now() = SimpleDateFormat("HHmmss").format(Date())

    /**
     * Returns only after the adapter has at least one item, even if that item is just the
     * empty-list footer, and then idles 600 ms more.
     */
    private fun openFiles(): RecyclerView {
        val activity = openTab(R.id.navigation_files)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount > 0 }
        idle(600)
        return list
    }

    /**
     * mapNotNull drops rows without this view, so header, footer and recording rows can each be
     * read by their own id.
     */
    private fun rows(list: RecyclerView, id: Int) = (0 until list.childCount)
        .mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /**
     * Only recording rows have a gesture view, so n counts recordings and skips date headers and
     * footers.
     */
    private fun row(list: RecyclerView, n: Int = 0) = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.gesture) != null }[n]

    @Test
    @Suppress("DEPRECATION")
    fun filesAreListedByDayNewestFirst() {
        signIn("zhangsan", "123456")
        var list = openFiles()
        // With no recordings the list holds only the no-data footer.
        assertEquals(listOf(app.getString(R.string.no_data)), rows(list, R.id.loaded_all))

        val today = todayWithYMD()
        record(today, "093000", ByteArray(1048576), 5000)
        record("2025-01-02", "080000", ByteArray(104858), 65000)
        record(today, "101500", ByteArray(524288), 7000)
        list = openFiles()
        // Today: 1048576 + 524288 = 1572864 bytes, shown as 1.5MB. The older day: 104858 bytes,
        // shown as 0.1MB. The rows store size 0, so these figures come from the files.
        assertEquals(listOf("2个录音-1.5MB", "1个录音-0.1MB"), rows(list, R.id.group_desc))
        // Days are newest first, and the current day is labelled 今日 instead of its date.
        assertEquals(listOf("今日", "2025-01-02"), rows(list, R.id.date))
        assertEquals(listOf("10:15:00", "09:30:00", "08:00:00"), rows(list, R.id.create_time))
        // Durations come from the registered metadata: 7000 ms is 00:00:07 and 65000 ms is
        // 00:01:05.
        assertEquals(listOf("00:00:07", "00:00:05", "00:01:05"), rows(list, R.id.duration))
        assertEquals(View.GONE, list.rootView.findViewById<View>(R.id.loading_mask).visibility)

        // Every network is marked disconnected; NetworkInfo and allNetworkInfo are deprecated,
        // which is why the test suppresses DEPRECATION.
        app.getSystemService(ConnectivityManager::class.java).allNetworkInfo.forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }
        openFiles()
        // Reopening the tab without a network shows a toast asking to check the connection.
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRowPlaysPausesResumesAndStopsWhenCollapsed() {
        signIn("zhangsan", "123456")
        // The 11:00 recording sorts first, so it is row 0, and row 1 is the 10:00 one.
        record(todayWithYMD(), "110000", adts(7), 7000)
        record(todayWithYMD(), "100000", adts(7), 7000)
        val list = openFiles()
        fun <T : View> v(id: Int) = row(list).findViewById<T>(id)
        // The play button's background drawable is the only sign read here of whether the row
        // shows the playing state.
        fun playing() = shadowOf(v<View>(R.id.play).background).createdFromResId == R.drawable.file_playing_playing
        fun tap(id: Int, ms: Long) { v<View>(id).performClick(); idle(ms) }
        // The other row is opened and closed first.
        repeat(2) { row(list, 1).findViewById<View>(R.id.gesture).performClick(); idle(500) }

        // The first tap on the gesture view expands the row, which gives the expand_collapse area
        // a height.
        tap(R.id.gesture, 500)
        assertTrue(v<View>(R.id.expand_collapse).height > 0)
        tap(R.id.play, 2000)
        // Binding the other row again leaves this one playing and taking the player's callbacks.
        list.adapter!!.notifyItemChanged(list.getChildAdapterPosition(row(list, 1)))
        idle()
        assertEquals(PLYState.Playing, Player.state)
        assertTrue(playing())
        // After 2000 of 7000 ms the start time reads 00:00:02 and the end time shows the remaining
        // 5 s with a minus; progress is 2000 * 100 / 7000 = 28 after truncation.
        assertEquals("00:00:02", v<TextView>(R.id.start_time).text)
        assertEquals("-00:00:05", v<TextView>(R.id.end_time).text)
        assertEquals(28, v<ProgressBar>(R.id.progressBar).progress)

        // The time is read right after pausing, so the two idle seconds that follow must not move
        // it.
        tap(R.id.play, 0)
        val paused = v<TextView>(R.id.start_time).text.toString()
        idle(2000)
        assertEquals(PLYState.Pause, Player.state)
        assertTrue(!playing())
        assertEquals(paused, v<TextView>(R.id.start_time).text.toString())
        tap(R.id.play, 1000)
        assertEquals(PLYState.Resume, Player.state)
        assertTrue(playing())
        // Comparing the strings works because HH:MM:SS is fixed width.
        assertTrue(paused < v<TextView>(R.id.start_time).text.toString())

        // Collapsing the expanded row stops playback and brings its height back to 0.
        tap(R.id.gesture, 500)
        assertEquals(PLYState.Stop, Player.state)
        assertEquals(0, v<View>(R.id.expand_collapse).height)
    }

    /**
     * Shared upload flow. fill either answers the customer dialog or checks that no dialog
     * appeared; afterwards a second upload of the same file must be refused.
     */
    private fun uploadFromList(user: String, password: String, autoUpload: Int, fill: () -> Unit) {
        signIn(user, password)
        val r = record(todayWithYMD(), now(), adts(7), 7000, autoUpload)
        val list = openFiles()
        // The PUT count is taken as a baseline so that exactly one new upload can be checked.
        val puts = Stub.count("PUT ")
        row(list).findViewById<View>(R.id.upload).performClick()
        fill()
        waitFor { rows(list, R.id.status) == listOf("已上传") }
        // The object key holds the recording's date prefix (its first eight characters), the user
        // id and the file name.
        val key = "tiyanyun_web/data/${r.name.take(8)}/app/${User.userId}/${r.name}"
        assertEquals(puts + 1, Stub.count("PUT "))
        // The PUT line carries the bucket, the key and the byte count of the uploaded file.
        assertTrue(Stub.lines().contains("PUT tiyanyun/$key ${adts(7).size}"))
        assertTrue(Stub.lines().contains("UPLOAD $user ${r.name} https://tiyanyun.oss-cn-zhangjiakou.aliyuncs.com/$key"))
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())

        // Uploading a row already marked as uploaded only shows a toast that begins with 此文件已上传.
        row(list).findViewById<View>(R.id.upload).performClick()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("此文件已上传"))
    }

    @Test
    fun uploadFromTheListAsksForTheCustomerFirst() = uploadFromList("zhangsan", "123456", 1) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.name_content).text = "客户甲"
        dialog.findViewById<TextView>(R.id.link_content).text = "13800000000"
        dialog.findViewById<View>(R.id.confirm).performClick()
    }

    @Test
    fun uploadFromTheListForAutoUploadTwoGoesAtOnce() = uploadFromList("lisi", "654321", 2) {
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
