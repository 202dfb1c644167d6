/*
 * Guides the user through recording three voice samples in sequence and then uploading them one
 * after another. Each take starts with a countdown from the `timer` helper; when it finishes,
 * `groupTask` starts `VoiceHelper` recording into the next file and runs a 12-second shrinking
 * progress bar. The end of that bar stops the recording. When the helper's `completion` callback
 * runs, it either restarts the countdown for the next take or starts uploading. Uploads are
 * chained through `observeUploadResult`, using `viewModel.uploadedVoiceTimes` as the index of the
 * next file. Three successes lead to a success dialog and `MainActivity`; a failure offers a retry
 * of the same file.
 */
package com.milevex.experiencecloud.user.voiceprint

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.milevex.experiencecloud.MainActivity
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.Device
import com.milevex.experiencecloud.common.getPxFrom
import com.milevex.experiencecloud.common.joinPath
import com.milevex.experiencecloud.common.showToast
import com.milevex.experiencecloud.common.timer
import com.milevex.experiencecloud.user.voiceprint.ui.VerifiedFailureDialog
import com.milevex.experiencecloud.user.voiceprint.ui.VerifiedSuccessDialog
import com.milevex.experiencecloud.user.voiceprint.ui.VoiceViewModel
import java.io.File

class VoicingActivity : AppCompatActivity() {

    private lateinit var progressConstraintLayout: ConstraintLayout
    private lateinit var progress: View
    private lateinit var timer: CountDownTimer
    private lateinit var loadingScene: View
    private lateinit var loadingText: TextView

    private val progressConstraintLayoutSet by lazy { ConstraintSet() }

    /**
     * The countdown length and tick interval are in seconds and go straight to the `timer` helper.
     */
    private val countDownDurationSeconds = 5L
    private val countDownIntervalSeconds = 1L
    /**
     * This sets the length of each take, because recording stops only when the progress animation
     * reaches its end.
     */
    private val animationDurationMills = 12000L

    private val helper by lazy { VoiceHelper() }

    private val voices = ArrayList<String>()

    /**
     * Counts takes from 1 to 3, so take n records into `voices[n - 1]`.
     */
    private var currentPerformRecordTime = 1

    private var dialog: VerifiedSuccessDialog? = null
    private var errorDialog: VerifiedFailureDialog? = null

    private val viewModel: VoiceViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceprint)

        supportActionBar?.hide()

        findViewById<ImageButton>(R.id.back_button).visibility = View.GONE
        findViewById<TextView>(R.id.title_textView).text = "声纹设置"

        progressConstraintLayout = findViewById(R.id.progress_line_cl)
        progressConstraintLayoutSet.clone(progressConstraintLayout)
        progress = findViewById(R.id.progress_fore)
        val counting = findViewById<TextView>(R.id.counting)

        loadingScene = findViewById(R.id.loading_scene)
        loadingText = findViewById(R.id.loading_text)

        // The countdown starts as soon as the screen is created and is restarted for each later
        // take. `buildRecordingPaths` below runs synchronously in this method, so `voices` is
        // filled before the first finish callback calls `groupTask`.
        timer = timer(countDownDurationSeconds, countDownIntervalSeconds, {
            counting.text = "$it"
        }, {
            counting.text = "第 $currentPerformRecordTime 遍"
            groupTask()
        }).start()

        // After take 1 or 2, this advances the counter and restarts the countdown. After take 3,
        // it begins the upload chain at index 0.
        helper.completion = {
            if (currentPerformRecordTime < 3) {
                currentPerformRecordTime++
                timer.start()
                counting.text = ""
            } else {
                counting.text = "完成"
                uploadVoices(0)
            }
        }

        buildRecordingPaths()

        observeUploadResult()

        window.run {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@VoicingActivity, R.color.colorPrimary)
        }
    }

    /**
     * Cancelling the timer keeps a pending finish callback from starting a recording after the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        helper.releaseRecorder()
    }

    private fun observeUploadResult() {
        // On success, the counter is incremented and then used as the next index, so files 0, 1
        // and 2 are sent strictly in turn. On failure, the counter is left unchanged, and a result
        // with a null error produces no dialog.
        viewModel.uploadResult.observe(this) { result ->
            if (result.success) {
                viewModel.uploadedVoiceTimes++
                val uploadedTimes = viewModel.uploadedVoiceTimes
                if (uploadedTimes < 3) {
                    // The next upload starts half a second later without blocking the main thread.
                    progress.postDelayed({ uploadVoices(uploadedTimes) }, 500)
                } else {
                    helper.releaseRecorder()
                    runOnUiThread {
                        showSuccessDialog()
                    }
                }
            } else {
                result.error?.let { error ->
                    runOnUiThread {
                        showToast(error)
                        showErrorDialog()
                    }
                }
            }
        }
    }

    private fun presentLoadingScene() {
        if (loadingScene.visibility == View.GONE) {
            loadingText.text = "设置声纹中，请稍后.."
            loadingScene.visibility = View.VISIBLE
        }
    }

    private fun uploadVoices(uploadedTimes: Int) {
        presentLoadingScene()
        val voicePath = voices[uploadedTimes]
        val vocabulary = uploadedTimes == 2  // 最后一次上传时传递vocabulary=true

        viewModel.uploadVoice(voicePath, vocabulary)
    }

    private fun groupTask() {
        // If a path could not be built, for example with `voices` empty and the counter at 1, the
        // take is skipped.
        if (voices.size < currentPerformRecordTime) {
            return
        }

        // Because of short-circuiting, `startRecording` runs only when `setUpRecorder` succeeded.
        if (helper.setUpRecorder(voices[currentPerformRecordTime - 1]) && helper.startRecording()) {
            startAnimation()
        } else {
            runOnUiThread {
                showToast("设置录音机失败")
            }
        }
    }

    private fun startAnimation() {
        // The full bar width is the screen width minus getPxFrom(48).
        val width = Device.widthPixels - getPxFrom(48)

        progress.visibility = View.VISIBLE

        // The listener ignores the animated value and uses the fraction. With a width of 1032 px,
        // a fraction of 0.25 gives 774 px. At a fraction of 1, the value is exactly 0, so the
        // recording is stopped instead of the bar being resized.
        ValueAnimator.ofFloat(0f, width.toFloat()).also {
            it.addUpdateListener { animate ->
                val animatedValue = animate.animatedFraction
                (width * (1 - animatedValue)).let { v ->
                    if (v == 0f) {
                        helper.stopRecording()
                    } else {
                        updateProgress(v)
                    }
                }
            }
            it.duration = animationDurationMills
        }.start()
    }

    /**
     * This edits the `ConstraintSet` cloned in `onCreate` and reapplies it. Widths below 1 px
     * truncate to 0 and hide the bar.
     */
    private fun updateProgress(animatedValue: Float) {
        val value = animatedValue.toInt()
        progressConstraintLayoutSet.constrainWidth(R.id.progress_fore, value)
        progressConstraintLayoutSet.applyTo(progressConstraintLayout)

        if (value <= 0) {
            progress.visibility = View.INVISIBLE
        }
    }

    /**
     * Builds the paths for 1.aac, 2.aac and 3.aac in order, so index i holds take i + 1.
     */
    private fun buildRecordingPaths() {
        val fileNames = (1..3).map { "$it.aac" }
        fileNames.map { name ->
            getVoiceName(name)?.let {
                voices.add(it)
            }
        }
    }

    /**
     * Returns null only when external storage is unavailable. Any old file is deleted so that a
     * previous take is not reused. After a `SecurityException`, the path is still returned.
     */
    private fun getVoiceName(name: String): String? {
        val audioDir = getExternalFilesDir("voices") ?: return null

        try {
            if (!audioDir.exists()) {
                audioDir.mkdirs()
            }

            val path = audioDir.joinPath(name)
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }

        } catch (e: SecurityException) {
            DLog.log(e.printStackTrace())
        }

        return audioDir.joinPath(name)
    }

    /**
     * The dialog is created once and reused. Its retry action re-sends
     * `voices[uploadedVoiceTimes]`, which is the file that failed; for example, a failed second
     * upload leaves the counter at 1.
     */
    private fun showErrorDialog() {
        loadingScene.visibility = View.GONE

        errorDialog?.let {
            it.setButtonState(true)
            it.show()
        } ?: run {
            val dialog = VerifiedFailureDialog(this, R.style.verify_voice_print_dialog) {
                errorDialog?.dismiss()

                uploadVoices(viewModel.uploadedVoiceTimes)
            }

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            errorDialog = dialog
        }
    }

    /**
     * Two background threads time the exit: the dialog is dismissed after 1 s, and `MainActivity`
     * opens after 1.5 s.
     */
    private fun showSuccessDialog() {
        loadingScene.visibility = View.GONE

        kotlin.concurrent.thread {
            Thread.sleep(1000)
            dialog?.let {
                runOnUiThread {
                    it.dismiss()
                }
            }
        }

        kotlin.concurrent.thread {
            Thread.sleep(1500)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        val dialog = VerifiedSuccessDialog(this, R.style.verify_voice_print_dialog)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // The 1-second thread reads this field, so it must be assigned here.
        this.dialog = dialog
    }
}
