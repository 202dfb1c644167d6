/*
 * Keeps one SQLite table of recording metadata per user and maps its rows to and from Recording.
 * Writes go through insert and two updates keyed by absPath. Reads go through four query methods
 * that each rebuild Recording from the same eleven columns and leave the playback and UI fields at
 * their defaults. The two repair methods open a separate instance for the current user, select
 * rows, measure each audio file's duration and size on disk, and write them back by path. Only id
 * is the primary key, so several rows can share one absPath and all of them are touched by a
 * path-keyed update.
 */
package com.milevex.experiencecloud.ui.files.data

import android.content.ContentValues
import android.content.Context
import com.milevex.experiencecloud.audio.Handy
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.database.DBHelper
import com.milevex.experiencecloud.upload.Uploader
import com.milevex.experiencecloud.user.data.User
import java.io.File

/**
 * Each instance owns one DBHelper for the user id it was built with. Callers release it through
 * close.
 */
class RecordingDB (context: Context, uid: String) {
    companion object {
        /**
         * This is a suffix, not a full name: with uid "42" the file is "42_recordings.db", so each
         * user id gets its own database file.
         */
        val DATABASE_NAME = "_recordings.db"
        private const val TABLE_NAME = "recordings"
        private const val COLUMN_NAME_ID = "id"
        private const val COLUMN_NAME_NAME = "name"
        private const val COLUMN_NAME_PATH = "absPath"
        private const val COLUMN_NAME_DISPLAY = "display"
        private const val COLUMN_NAME_CREATE_DATE = "createDate"
        private const val COLUMN_NAME_SIZE = "size"
        private const val COLUMN_NAME_DURATION = "duration"
        private const val COLUMN_NAME_CUSTOMER = "customer"
        private const val COLUMN_NAME_LINK = "link"
        private const val COLUMN_NAME_AUTO_UPLOAD = "autoUpload"
        private const val COLUMN_NAME_UPLOADED = "uploaded"

        /**
         * Passed to DBHelper together with the create and drop statements below.
         */
        const val DATABASE_VERSION = 1

        /**
         * Because id is the primary key, a second insert with the same id fails. absPath carries
         * no uniqueness constraint, although lookups and updates match on it.
         */
        const val SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS ${TABLE_NAME} " +
                    "(${COLUMN_NAME_ID} TEXT PRIMARY KEY, " +
                    "${COLUMN_NAME_NAME} TEXT, " +
                    "${COLUMN_NAME_PATH} TEXT, " +
                    "${COLUMN_NAME_DISPLAY} TEXT, " +
                    "${COLUMN_NAME_CREATE_DATE} TEXT, " +
                    "${COLUMN_NAME_SIZE} INTEGER, " +
                    "${COLUMN_NAME_DURATION} INTEGER, " +
                    "${COLUMN_NAME_CUSTOMER} TEXT, " +
                    "${COLUMN_NAME_LINK} TEXT, " +
                    "${COLUMN_NAME_UPLOADED} INTEGER, " +
                    "${COLUMN_NAME_AUTO_UPLOAD} INTEGER)"
        const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ${TABLE_NAME}"
    }

    /**
     * The file name is the user id followed by DATABASE_NAME, so two instances built with the same
     * uid open the same file.
     */
    private val helper = DBHelper(
        context,
        uid+DATABASE_NAME,
        DATABASE_VERSION,
        SQL_CREATE_ENTRIES,
        SQL_DELETE_ENTRIES
    )

    /**
     * Stores every persisted column, including customer and link, which may be null.
     */
    fun insert(recording: Recording): Boolean {
        val values = ContentValues()
        values.put(COLUMN_NAME_ID, recording.id)
        values.put(COLUMN_NAME_NAME, recording.name)
        values.put(COLUMN_NAME_PATH, recording.absPath)
        values.put(COLUMN_NAME_DISPLAY, recording.display)
        values.put(COLUMN_NAME_CREATE_DATE, recording.createDate)
        values.put(COLUMN_NAME_SIZE, recording.size)
        values.put(COLUMN_NAME_DURATION, recording.duration)
        values.put(COLUMN_NAME_CUSTOMER, recording.customer)
        values.put(COLUMN_NAME_LINK, recording.link)
        values.put(COLUMN_NAME_UPLOADED, recording.uploaded)
        values.put(COLUMN_NAME_AUTO_UPLOAD, recording.autoUpload)

        // SQLiteDatabase.insert returns -1 instead of throwing on errors such as a duplicate id,
        // so false means no row was written.
        return this.helper.writableDatabase.insert(TABLE_NAME, null, values) != (-1L)
    }

    /**
     * Returns null when no row has this path. If several rows match, the loop overwrites recording
     * each time, so the last row the cursor yields wins.
     */
    fun loadRecordingWithPath(absPath: String): Recording? {
        val db = this.helper.readableDatabase
        var recording: Recording? = null

        val cursor = db.query(
            TABLE_NAME,                    // 表名
            null,                          // 列名（null 表示全部列）
            "${COLUMN_NAME_PATH} = ?",     // WHERE 子句
            arrayOf(absPath),              // WHERE 参数
            null,                          // groupBy
            null,                          // having
            null                           // orderBy
        )

        with(cursor) {
            while (this.moveToNext()) {
                try {
                    // The arguments are positional and must follow the Recording constructor
                    // order: autoUpload comes before uploaded, and customer and link come last.
                    // expanded, pressed, shouldBeReset and currentPosition keep their defaults
                    // because they are not stored.
                    recording = Recording(
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_ID)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_NAME)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_PATH)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_DISPLAY)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_SIZE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_DURATION)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_AUTO_UPLOAD)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_UPLOADED)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CUSTOMER)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_LINK))
                    )
                } catch (e: IllegalArgumentException) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing. That row is skipped, and the loop continues with the next one.
                    e.printStackTrace()
                }
            }
        }
        // Only the cursor is closed. The database object stays with the helper until close is
        // called.
        cursor.close()

        return recording
    }
    /**
     * Returns every row, sorted by name as text in descending order. An empty table gives an empty
     * list.
     */
    fun loadAll(): ArrayList<Recording> {
        val db = this.helper.readableDatabase
        val recordings = arrayListOf<Recording>()
        val cursor = db.query(
                TABLE_NAME,   // The table to query
                null,         // The array of columns to return (pass null to get all)
                null,         // The columns for the WHERE clause
                null,         // The values for the WHERE clause
                null,         // don't group the rows
                null,         // don't filter by row groups
                "$COLUMN_NAME_NAME desc") // The sort order

        with(cursor) {
            while (moveToNext()) {
                try {
                    val recording = Recording(
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_ID)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_NAME)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_PATH)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_DISPLAY)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_SIZE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_DURATION)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_AUTO_UPLOAD)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_UPLOADED)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CUSTOMER)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_LINK))
                    )
                    // A row is added only if building it did not throw, so the list can hold fewer
                    // entries than the table.
                    recordings.add(recording)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
        cursor.close()
        return recordings
    }

    /**
     * Writes only uploaded, customer and link. All other fields of recording are ignored. Every
     * row with this path is changed, and the call does nothing, without any signal, when no row
     * matches.
     */
    fun updateWithPath(path: String, recording: Recording) {
        val db = this.helper.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NAME_UPLOADED, recording.uploaded)
        values.put(COLUMN_NAME_CUSTOMER, recording.customer)
        values.put(COLUMN_NAME_LINK, recording.link)

        db.update(
            TABLE_NAME,                    // 表名
            values,                        // 要更新的内容
            "${COLUMN_NAME_PATH} = ?",     // WHERE 子句
            arrayOf(path)                  // WHERE 参数
        )
    }

    /**
     * Closes this instance's helper. The two repair methods close their own separate instance
     * instead of this one.
     */
    fun close() {
        this.helper.close()
    }

    /**
     * 查询所有时长=0的录音
     * return ArrayList
     */

    public fun selectAllDurationEqualsZero():ArrayList<Recording>{
        val db = this.helper.readableDatabase
        val recordings = arrayListOf<Recording>()
        // The condition is a literal duration = 0, so rows whose duration is NULL are not
        // selected.
        val cursor = db.query(
            TABLE_NAME,   // The table to query
            null,         // The array of columns to return (pass null to get all)
            "duration = 0",   // The columns for the WHERE clause
            null,         // The values for the WHERE clause
            null,         // don't group the rows
            null,         // don't filter by row groups
            null // The sort order
        )

        with(cursor) {
            while (moveToNext()) {
                try {
                    val recording = Recording(
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_ID)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_NAME)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_PATH)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_DISPLAY)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_SIZE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_DURATION)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_AUTO_UPLOAD)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_UPLOADED)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CUSTOMER)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_LINK))
                    )
                    recordings.add(recording)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
        cursor.close()
        return recordings
    }

    /**
     * size arrives as a Long and is stored in an INTEGER column, while the loaders read it back
     * with getInt. duration is in seconds, matching Recording.
     */
    public fun updateRecodingSizeAndDur(abspath: String, duration: Int, size: Long) {
        val db = this.helper.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NAME_DURATION, duration)
        values.put(COLUMN_NAME_SIZE, size)

        db.update(
            TABLE_NAME,                    // 表名
            values,                        // 要更新的内容
            "${COLUMN_NAME_PATH} = ?",     // WHERE 子句
            arrayOf(abspath)               // WHERE 参数
        )
    }

    /**
     * 重新计算所有时长=0的录音的时长和大小
     */

    public fun updateExceptRecording() {
        // Works on a fresh instance built from Uploader.appContext and User.userId, so it
        // touches the current user's file, not necessarily the one this instance opened.
        val db= RecordingDB(Uploader.appContext, User.userId)

        // Rows come from the fresh instance, so they belong to the current user's file.
        val recordings = db.selectAllDurationEqualsZero()

        recordings.forEach {
            DLog.log("--->"+it.absPath)
            val file = File(it.absPath)
            var duration =0

            val handy = Handy()
            try {
                // The result is scaled by 0.001 and truncated, so 61500 gives 61 and 999 gives 0.
                // A null result or any exception leaves 0, which keeps that row in the
                // zero-duration set for the next run.
                duration = handy.getDuration(it.absPath)?.let { durationMs ->
                    (durationMs * 0.001).toInt()
                } ?: 0
            } catch (e: Exception) {
                duration = 0
            } finally {
                // A new Handy is made for each recording and released in finally, so it is freed
                // even when getDuration throws.
                handy.release()
            }
            // File.length returns 0 when the file does not exist, so a missing file is written
            // back with size 0.
            val size = file.length()

            DLog.log("--->"+it.absPath)
            DLog.log("--->"+it.size)
            DLog.log("--->"+duration)
            DLog.log("ready to update")
            // The update matches by path, so every row sharing this absPath receives the same
            // duration and size.
            db.updateRecodingSizeAndDur(it.absPath,duration,size)

        }
        // Closes only the fresh instance. This instance's helper stays open.
        db.close()

    }

    /**
     * 按名称倒序查询最近的5条录音
     */


    public fun selectDurationRecentOne(): ArrayList<Recording> {
        val db = this.helper.readableDatabase
        val recordings = arrayListOf<Recording>()
        // The limit "5" returns at most five rows, highest names first, with no filter on
        // duration.
        val cursor = db.query(
            TABLE_NAME,   // The table to query
            null,         // The array of columns to return (pass null to get all)
            null,   // The columns for the WHERE clause
            null,         // The values for the WHERE clause
            null,         // don't group the rows
            null,         // don't filter by row groups
            "$COLUMN_NAME_NAME desc",// The sort order
            "5"
        )

        with(cursor) {
            while (moveToNext()) {
                try {
                    val recording = Recording(
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_ID)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_NAME)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_PATH)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_DISPLAY)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_SIZE)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_DURATION)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_AUTO_UPLOAD)),
                        this.getInt(this.getColumnIndexOrThrow(COLUMN_NAME_UPLOADED)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_CUSTOMER)),
                        this.getString(this.getColumnIndexOrThrow(COLUMN_NAME_LINK))
                    )
                    recordings.add(recording)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
        cursor.close()
        return recordings
    }

    public fun updateRecordingRecent() {
        // Like updateExceptRecording, this builds a fresh instance from Uploader.appContext and
        // User.userId rather than using this instance's helper.
        val db= RecordingDB(Uploader.appContext, User.userId)

        val recordings = db.selectDurationRecentOne()

        // Every selected row is measured again, even if its duration is already nonzero, using the
        // same millisecond-to-second truncation as updateExceptRecording.
        recordings.forEach {
            DLog.log("--->"+it.absPath)
            val file = File(it.absPath)
            var duration =0

            val handy = Handy()
            try {
                duration = handy.getDuration(it.absPath)?.let { durationMs ->
                    (durationMs * 0.001).toInt()
                } ?: 0
            } catch (e: Exception) {
                duration = 0
            } finally {
                handy.release()
            }
            // A missing file yields 0 here, as in updateExceptRecording.
            val size = file.length()

            DLog.log("--->"+it.absPath)
            DLog.log("--->"+it.size)
            DLog.log("--->"+duration)
            DLog.log("ready to update")
            db.updateRecodingSizeAndDur(it.absPath,duration,size)

        }
        // Releases the fresh instance once all five or fewer rows are written.
        db.close()

    }

}
