/*
 * Manages a per-user recording area under the app's external "records" directory. createFile
 * returns the folder named by dir inside the user's folder, creating it if needed, but returns
 * null and shows a dialog when free space falls below WARNING_CAPACITY gigabytes.
 * getAllRecordFiles scans each subfolder of the user's folder for .aac files and passes the result
 * to a callback, or null when a listing fails. loadRecordsFromDB reads Recording rows instead and
 * builds an adapter list: date groups newest first, each as Header, Items and Footer, then one
 * Bottom.
 */
package com.milevex.experiencecloud.audio

import android.content.Context
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.WARNING_CAPACITY
import com.milevex.experiencecloud.common.dialog
import com.milevex.experiencecloud.common.joinPath
import com.milevex.experiencecloud.common.todayWithYMD
import com.milevex.experiencecloud.ui.files.data.Recording
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.ui.files.ui.FileAdapter
import java.io.File
import java.text.DecimalFormat

const val ROOT_DIR = "records"
const val AUDIO_EXT = "aac"
/**
 * Bytes per kilobyte; dividing twice turns bytes into megabytes, e.g. 3145728 / 1024 / 1024 = 3.
 */
const val MEMORY_UNIT = 1024F * 1.0F

fun Context.createFile(dir: String, userId: String): File? {
    val extFilesDir = getExternalFilesDir(ROOT_DIR) ?: return null
    // free space in GB
    val size =
        extFilesDir.freeSpace.toDouble() / 1024.0 / 1024.0 / 1024.0
    if (size < WARNING_CAPACITY) {
        alarmCapacityShortage()
        return null
    } else {
        if (!extFilesDir.exists()) {
            extFilesDir.mkdirs()
        }
        val filePath = extFilesDir.joinPath(userId)
        val userFilesDir = File(filePath)
        if (!userFilesDir.exists()) {
            userFilesDir.mkdirs()
        }
        // Matches by name without extension, so any existing entry called dir is reused; an
        // unreadable listing yields null.
        val todayFile = userFilesDir.listFiles()?.filter { it.nameWithoutExtension == dir }
            ?: return null
        return if (todayFile.isEmpty()) {
            val file = File(userFilesDir.joinPath(dir))
            if (!file.exists()) {
                file.mkdirs()
            }
            file
        } else {
            todayFile.first()
        }
    }
}

private fun Context.alarmCapacityShortage() {
    dialog(
        R.string.capacity_warning_title,
        R.string.capacity_warning_content,
        R.string.button_confirm,
        false, null
    )
}

fun Context.getAllRecordFiles(userId: String, loaded: (ArrayList<File>?) -> Unit) {
    DLog.log(javaClass)
    val cacheList = ArrayList<File>()
    try {
        val files = getExternalFilesDir(ROOT_DIR)
        if (files == null) {
            loaded.invoke(null)
            return
        }
        val dirs = files.listFiles() ?: run {
            loaded.invoke(null)
            return
        }
        val userFiles = dirs.filter {
            it.isDirectory && it.name == userId
        }
        if (userFiles.isEmpty()) {
            loaded.invoke(cacheList)
            return
        }
        val df = userFiles.first().listFiles() ?: run {
            loaded.invoke(null)
            return
        }
        if (df.isEmpty()) {
            loaded.invoke(cacheList)
            return
        }
        // Only one level of subfolders is read, and one unreadable subfolder makes the whole
        // result null.
        df.filter { it.isDirectory }.forEach { d ->
            val cs = d.listFiles() ?: run {
                loaded.invoke(null)
                return
            }
            val fs = cs.filter { it.exists() && it.isFile && it.extension == AUDIO_EXT }
            // A folder without audio adds nothing; the other folders are still scanned.
            if (fs.isEmpty()) {
                return@forEach
            }
            fs.forEach {
                cacheList.add(it)
            }
        }
        loaded.invoke(cacheList)
    } catch (e: SecurityException) {
        // A denied storage access is reported like a failed listing, as null.
        loaded(null)
    }
}


fun Context.loadRecordsFromDB(
    userId: String,
    loaded: (ArrayList<FileAdapter.DataItem>) -> Unit
) {
    val listItem = ArrayList<FileAdapter.DataItem>()
    val db = RecordingDB(this, userId)
    val recordings = db.loadAll()
    val groupItem = recordings.groupBy {
        it.createDate
    }
    val groupSortedKeys = groupItem.keys.sortedDescending()
    groupSortedKeys.forEach { i ->
        var dataKey = i
        // groupBy never makes an empty group, so reduce always has an element to start from.
        val records = groupItem[i]!!
        val count = records.size
        val sumSize = records.map {
            it.size
        }.reduce { acc, l ->
            acc + l
        }

        // "0.##" keeps at most two decimals, e.g. 1572864 bytes gives "1.5".
        val megabytes = DecimalFormat("0.##").format(sumSize.toFloat() / MEMORY_UNIT / MEMORY_UNIT)
        val groupTitle = "${count}个录音-${megabytes}MB"
        // The group for the current date is labelled with a fixed string instead of its date.
        if (dataKey == todayWithYMD()) {
            dataKey = "今日"
        }
        listItem.add(FileAdapter.DataItem.Header(groupTitle, dataKey))
        // Sorts on name characters 8 to 13, then reverses for newest first; a name shorter than 14
        // characters throws.
        records.sortedWith(Comparator { o1, o2 ->
            val time1 = o1.name.substring(8, 14)
            val time2 = o2.name.substring(8, 14)
           compareValues(time1,time2)
        }).reversed().forEach {
            listItem.add(FileAdapter.DataItem.Item(it))
        }
        listItem.add(FileAdapter.DataItem.Footer)

    }
    // Closed only after every group is built, since records come from one loadAll call.
    db.close()
    listItem.add(FileAdapter.DataItem.Bottom)
    loaded.invoke(listItem)
}
