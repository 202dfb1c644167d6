/*
 * Robolectric checks of RecordingDB rules and of how the Files list is grouped. The first test
 * covers duplicate ids, updates by path and both duration recomputes, using files of known size
 * and shadowed duration. The second checks the DataItem list that loadRecordsFromDB builds for
 * user "7".
 */
package com.milevex.experiencecloud

import android.media.MediaMetadataRetriever
import com.milevex.experiencecloud.audio.loadRecordsFromDB
import com.milevex.experiencecloud.common.todayWithYMD
import com.milevex.experiencecloud.ui.files.data.Recording
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.ui.files.ui.FileAdapter.DataItem
import com.milevex.experiencecloud.user.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recordingDbKeepsIdsUpdatesUploadStateAndRecomputesZeroAndRecentDurations() {
        signIn("zhangsan", "123456")
        val db = RecordingDB(app, User.userId)
        // n0 (42 s stored) and n1 (0 s) are older than the five recent n2..n6 (99 s stored, 5 s in the file).
        val rows = (0..6).map { i ->
            val name = "2025010${i + 1}120000123456.aac"
            // File i holds 100·(i+1) bytes, so a recomputed size is recognisable; n1 gives 200.
            val file = File(app.getExternalFilesDir("records"), name).apply { writeBytes(ByteArray(100 * (i + 1))) }
            val ms = when (i) { 0 -> 10000; 1 -> 65432; else -> 5000 }
            // 65432 ms for n1 must become 65 s, and 5000 ms must become 5.
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
            Recording("id$i", name, file.path, name, "2025-01-0${i + 1}", 0, when (i) { 0 -> 42; 1 -> 0; else -> 99 }, 1)
                .also { assertTrue(db.insert(it)) }
        }
        // The same id under another name is refused.
        assertFalse(db.insert(rows[0].copy(name = "other.aac")))
        fun load(i: Int) = db.loadRecordingWithPath(rows[i].absPath)!!
        assertEquals(1, hashSetOf(load(0), load(0)).size)

        // Only uploaded, customer and link are taken from the update; its name, size and duration
        // are ignored.
        db.updateWithPath(rows[0].absPath, Recording(name = "x", size = 7, duration = 7, uploaded = 1, customer = "客户", link = "链接"))
        assertEquals(rows[0].copy(uploaded = 1, customer = "客户", link = "链接"), load(0))

        db.updateExceptRecording()
        // Only the zero-duration row changes: n1 gets 65 s and 200 bytes, while n0 and n2 keep 42
        // and 99 with size 0.
        assertEquals(listOf(42 to 0, 65 to 200, 99 to 0), (0..2).map { load(it).duration to load(it).size })

        db.updateRecordingRecent()
        // The five newest rows, n2 to n6, change from 99 to 5 s with sizes 300 to 700; n0 and n1
        // stay as they were.
        assertEquals(listOf(42 to 0, 65 to 200) + (2..6).map { 5 to 100 * (it + 1) }, (0..6).map { load(it).duration to load(it).size })
        db.close()
    }

    @Test
    fun recordsAreGroupedByDayNewestFirstWithCountAndSizeHeaders() {
        val today = todayWithYMD()
        val db = RecordingDB(app, "7")
        // Three days given out of order, two of them with two entries, to test order both between
        // days and within a day.
        listOf(
            Triple("2025-03-01", "120000", 786432), Triple(today, "083000", 1048576),
            Triple("2025-12-31", "000001", 1024), Triple(today, "101500", 524288), Triple("2025-12-31", "235959", 0)
        ).forEach { (day, hms, size) ->
            val name = day.replace("-", "") + hms + "123456.aac"
            assertTrue(db.insert(Recording(name, name, "/r/$name", name, day, size, 1)))
        }
        db.close()

        var items: List<DataItem> = emptyList()
        app.loadRecordsFromDB("7") { items = it }
        val d = today.replace("-", "")
        assertEquals(listOf(
            "2个录音-1.5MB 今日", "${d}101500", "${d}083000", "-",
            "2个录音-0MB 2025-12-31", "20251231235959", "20251231000001", "-",
            "1个录音-0.75MB 2025-03-01", "20250301120000", "-", "end"
        ), items.map {
            // Each day is a header, its files newest first, then a footer, and the list ends with
            // Bottom. Example: 1048576 + 524288 bytes shows 1.5MB and 786432 shows 0.75MB.
            when (it) {
                is DataItem.Header -> "${it.desc} ${it.date}"
                is DataItem.Item -> it.file.name.take(14)
                DataItem.Footer -> "-"
                DataItem.Bottom -> "end"
            }
        })
    }
}
