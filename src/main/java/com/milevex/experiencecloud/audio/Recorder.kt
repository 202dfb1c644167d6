/*
 * Records audio to a per-user, per-day folder, logs each control action to a remote log, and
 * uploads finished files. Callers first run createFilename to store the context and user id and
 * create today's folder, then setUpRecorder to pick the file path and insert its database row,
 * then the start, pause, resume and stop methods, then upload. The shared state is one singleton:
 * the current path, the open RecordingDB and recState, whose changes go to stateListener.
 * stateListener must be assigned before any control call, since both state changes and errors are
 * reported through it.
 */
package com.milevex.experiencecloud.audio

import android.content.Context
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.generateSixDigital
import com.milevex.experiencecloud.common.joinPath
import com.milevex.experiencecloud.common.todayWithYMD
import com.milevex.experiencecloud.common.todayWithYMDHMS
import com.milevex.experiencecloud.http.data.uploadLog
import com.milevex.experiencecloud.sqlitelog.Log
import com.milevex.experiencecloud.sqlitelog.Operate
import com.milevex.experiencecloud.ui.files.data.Recording
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.ui.home.MediaRecordRecorder
import com.milevex.experiencecloud.upload.Uploader
import com.milevex.experiencecloud.user.data.User
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.properties.Delegates

object Recorder {

    /**
     * Control steps that Recorder calls on recorder: initRecorder then recordStart, then
     * recordPause, recordResume or recordStop.
     */
    interface IAudioRecorder {
        fun initRecorder()
        fun recordStart()
        fun recordPause()
        fun recordResume()
        fun recordStop()
    }

    var isPlayingBefore: Boolean = false
    private var context : Context? = null
    private var userId : String? = null
    private var logDB: Log? = null
    private var db: RecordingDB? = null
    /**
     * Each assignment, even of an equal value, notifies stateListener and then logs; the initial
     * Stop is never reported.
     */
    var recState: RECState by Delegates.observable(RECState.Stop) { property, oldValue, newValue ->
        stateListener.changed(newValue)
        DLog.log("$property: $oldValue -> $newValue")
    }

    val state: RECState
        get() = recState

    val recorder = MediaRecordRecorder()
    /**
     * These three are set only by createFilename and setUpRecorder, and reading one before it is
     * set throws.
     */
    lateinit var todayFolder: File
    lateinit var randomDigital: String
    lateinit var audioPath: String

    lateinit var stateListener: RecorderStateListener

    /**
     * Returns false without touching todayFolder when the folder cannot be created, so a stale
     * folder from an earlier call stays in use.
     */
    fun createFilename(context: Context, userId: String): Boolean {
        this.context = context
        this.userId = userId
        val file = context.createFile(todayWithYMD(), userId)
        if (file != null) {
            todayFolder = file
            return true
        }
        return false
    }

    /**
     * The path is today's folder plus the timestamp and six random digits, e.g.
     * <folder>/<timestamp>123456.aac. An IllegalStateException, such as missing context or user
     * id, goes to stateListener and yields false.
     */
    fun setUpRecorder(): Boolean {
        var bool = false
        try {
            randomDigital = generateSixDigital().toString()
            val filename = todayWithYMDHMS()
            val fn = "${filename}${randomDigital}"
            audioPath = "${todayFolder.joinPath(fn)}.aac"
            recorder.filePath = audioPath
            // The row is written here, before startRecording, so its size and duration describe
            // the file as it is at setup.
            buildDataThenInsertDB()

            bool = true
        } catch (e: IllegalStateException) {
            stateListener.occurError(e.localizedMessage)
            DLog.log(e.printStackTrace())
        }

        return bool
    }

    /**
     * recState becomes Recording only when both recorder calls succeed; failures go to
     * stateListener instead.
     */
    fun startRecording() {
        try {
            recorder.initRecorder()
            recorder.recordStart()
            DLog.log("开始录音")
            recState = RECState.Recording
        } catch (e: IOException) {
            DLog.log(e.printStackTrace())
            stateListener.occurError(e.localizedMessage)
        } catch (e: IllegalStateException) {
            stateListener.occurError(e.localizedMessage)
            DLog.log("State Error: ${e.localizedMessage}")
        }
        // Runs outside the try, so the action is logged even when the recorder call failed.
        operateRecordInsertDB("开始录音")
    }

    fun pauseRecording() {
        try {
            recorder.recordPause()
            DLog.log("暂停录音")
            recState = RECState.Pause
        } catch (e: IllegalStateException) {
            stateListener.occurError(e.localizedMessage)
            DLog.log(e.printStackTrace())
        }
        operateRecordInsertDB("暂停录音")
    }

    fun resumeRecording() {
        try {
            recorder.recordResume()
            DLog.log("继续录音")
            recState = RECState.Resume
        } catch (e: IllegalStateException) {
            stateListener.occurError(e.localizedMessage)
            DLog.log(e.printStackTrace())
        }
        operateRecordInsertDB("继续录音")
    }

    /**
     * stopQuestion is logged as the action text in place of a fixed label.
     */
    fun stopRecording(stopQuestion: String) {
        DLog.log("Stop--")
        try {
            DLog.log("Stop++")
            recorder.recordStop()
            recState = RECState.Stop
        } catch (e: IllegalStateException){
            stateListener.occurError(e.localizedMessage)
        }
        operateRecordInsertDB(stopQuestion)

    }

    private fun buildDataThenInsertDB() {
        if (context == null || userId == null) {throw IllegalStateException()}
        val dbFile = File(audioPath)
        val duration = try {
            val handyMan = Handy()
            // The helper is released even if getDuration throws; a null result becomes 0, and e.g.
            // 12345 becomes 12 after scaling by 0.001 and truncation.
            val dur = try { handyMan.getDuration(audioPath) ?: 0 } finally { handyMan.release() }
            (dur * 0.001).toInt()
        } catch (e: Exception) {
            0
        }

        val fileName = UUID.randomUUID().toString()
        val fileNameWithExt = dbFile.name
        // This takes the folder's name, not the audio file's, and the next line appends the six
        // digits to it.
        val fileNameWithoutExt = todayFolder.nameWithoutExtension
        val fileNameWithoutExtAndDigital = fileNameWithoutExt + randomDigital
        val size = dbFile.length().toInt()
        val isUploaded = User.uploadType.toInt()
        val recording = Recording(
            fileName,
            fileNameWithExt,
            audioPath,
            fileNameWithoutExtAndDigital,
            fileNameWithoutExt,
            size,
            duration,
            isUploaded
        )
        // The new RecordingDB is kept in db, so the later upload updates go through this same
        // connection.
        context?.let {
            userId?.let {
                // The previous recording's database is closed before it is replaced.
                db?.close()
                db = RecordingDB(context!!, userId!!).apply {
                    insert(recording)
                }
            }
        }
    }

    /**
     * Does nothing until createFilename has stored a context and user id; the entry carries
     * User.userId and the current local time, and is sent to the remote log.
     */
    private fun operateRecordInsertDB(operate:String) {
        DLog.log("记录操作开始")
        if (context == null || userId == null) {return}
        val dataFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val userId = User.userId
        val entry = Operate(null, userId, dataFormat, operate, exclusiveId = 0)
        uploadRecordToBackground(entry, entry.action)
        DLog.log("记录操作结束")
    }


    private fun uploadRecordToBackground(operate: Operate, funName: String) {
        try {
            // 提交服务器
            // Failures are swallowed so that logging never interrupts the recorder controls.
            uploadLog("录音管理", "准备录音", funName, operate.action)
        } catch (e: Exception) {
        }
    }

    /**
     * A null error message from Uploader becomes an empty string, so error always receives a
     * non-null String.
     */
    internal fun performUpload(abs: String, completion: () -> Unit, error: (String) -> Unit) {
        Uploader.upload(abs, completion) { errorMessage ->
            error(errorMessage ?: "")
        }
    }

    /**
     * Needs setUpRecorder to have run, since it keys the update on audioPath. The row is marked
     * not uploaded with the customer and link first, and is set to 1 only after the upload
     * completes.
     */
    fun upload(
        customer: String, link: String,
        completion: () -> Unit,
        error: (String) -> Unit
    ) {
        db?.updateWithPath(audioPath,
            Recording(
                uploaded = 0,
                customer = customer,
                link = link)
        )
        prepareUpload(audioPath, {
            db?.updateWithPath(audioPath,
                Recording(uploaded = 1)
            )
            // db is closed on success only; on error it stays open.
            db?.close()
            completion()
        }, { error(it) })
    }

    /**
     * The upload starts only after Uploader.prepare succeeds; a null preparation error is replaced
     * with a fixed message.
     */
    private fun prepareUpload(abs: String, completion: () -> Unit, error: (String) -> Unit) {
        Uploader.prepare({ performUpload(abs, completion, error) }) {
            error(it ?: "准备上传失败")
        }
    }

}
