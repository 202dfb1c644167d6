/*
 * Drives a record-then-upload screen: the control button starts, pauses and resumes the shared
 * Recorder, and the save button stops a paused recording and uploads the audio file. A tap only
 * asks Recorder to change state; the listener from observeRecorderState turns each reported
 * RECState into a RecordButtonState, which redraws both buttons and drives the one-second counter.
 * Each button is disabled on tap and enabled again in updateButtonDisplay, occurError or a
 * startRecording failure branch. Upload progress views live in Constant fields, set on first
 * inflation and used by uploadRecording.
 */
package com.milevex.experiencecloud.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.milevex.experiencecloud.MainActivity
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.audio.Handy
import com.milevex.experiencecloud.audio.RECState
import com.milevex.experiencecloud.audio.Recorder
import com.milevex.experiencecloud.audio.RecorderStateListener
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.checkPermission
import com.milevex.experiencecloud.common.formatSecondsToHMS
import com.milevex.experiencecloud.common.getCountTime
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.version.utils.NotificationsUtils

class HomeFragment : Fragment() {

    /**
     * Created on first use and reused for every tick, so removeCallbacks in performCounting can
     * cancel a tick that is still pending.
     */
    private val handler by lazy { Handler() }
    private lateinit var runnable: Runnable
    private lateinit var status: TextView
    private lateinit var duration: TextView
    private lateinit var control: ImageButton
    private lateinit var complete: ImageButton
    private var rootView: View? = null
    /**
     * Seconds shown in the duration label, counted by the runnable rather than read from the
     * recorder.
     */
    private var recordingTime = 0
    /**
     * Time the counter was last restarted; performCounting ignores calls that come within
     * DELAY_MILLS of it.
     */
    private var lastRecordMillis = 0L
    private var buttonState =
        RecordButtonState.Prepare
    private var dialog: CustomerInfoRegistrationDialog? = null



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is cached in rootView, so inflation, click wiring, the runnable and the
        // Recorder listener are set up once per fragment instance; later calls return the same
        // view.
        if (rootView == null) {
            DLog.log("HomeFragment: fetch rootView from recreate")
            val root = inflater.inflate(R.layout.fragment_home, container, false)
            rootView = root
            status = root.findViewById(R.id.record_status)
            duration = root.findViewById(R.id.duration)
            control = root.findViewById(R.id.control)
            complete = root.findViewById(R.id.complete)
            Constant.homeHint = root.findViewById(R.id.loading_text)
            Constant.homeProgress = root.findViewById(R.id.progress)
            Constant.homeProgress.visibility= View.INVISIBLE
            Constant.homeHint.visibility = View.INVISIBLE
            Constant.homeHint.text="正在上传中"
            control.setOnClickListener {
                control.isEnabled = false
                pressedRecordingButton()
            }
            complete.setOnClickListener {
                complete.isEnabled = false
                finishRecording()
            }
            setUpRunnable()
            observeRecorderState()
        } else {
            DLog.log("HomeFragment: fetch rootView from cache")
        }
        // Runs on both the fresh and the cached path, so the status bar colour is set every time
        // the view is returned.
        val window = requireActivity().window //状态栏背景颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        return rootView
    }

    /**
     *停止遗留下的录音
     */
    override fun onDetach() {
        super.onDetach()
        // isPlayingBefore records whether a recording was still running when the fragment
        // detached.
        if (Recorder.state == RECState.Recording) {
            Recorder.isPlayingBefore = true
            Recorder.stopRecording("手动停止录音")
        } else {
            Recorder.isPlayingBefore = false
        }
        DLog.log("HomeFragment: detach..........")
    }

    /**
     * 点击了录音按钮：开始、暂停或继续录音
     */
    private fun pressedRecordingButton() {
        // Stop begins a new file, Pause resumes, and both Recording and Resume pause.
        when (Recorder.state) {
            RECState.Stop -> startRecording()
            RECState.Pause -> Recorder.resumeRecording()
            RECState.Recording -> Recorder.pauseRecording()
            RECState.Resume -> Recorder.pauseRecording()
            else -> {}
        }
    }

    /**
     * 上传录音
     */
    private fun finishRecording() {
        val state = Recorder.state
        // The save button is enabled only in the Pause state, so only a paused recording needs
        // stopping here.
        if (state == RECState.Pause) {
            Recorder.stopRecording("手动停止录音")
        }
        activity ?: return
        // Upload type "2" skips the customer dialog and uploads with an empty customer and link.
        if (User.uploadType == "2") {
            uploadRecording("","")
            return
        }
        // The dialog is built once with its listeners and then shown again on later taps.
        if (dialog != null) {
            dialog!!.show()
            return
        }
        dialog = CustomerInfoRegistrationDialog(
            requireActivity(),
            R.style.customer_info_registration,
            object : CustomerInfoRegistrationDialog.PressCancelListener {
                override fun cancel() {
                    dialog?.dismiss()
                }
            },
            object :
                CustomerInfoRegistrationDialog.PressConfirmListener {
                override fun confirm(
                    customer: String,
                    link: String
                ) {
                    uploadRecording(customer, link)
                    dialog?.dismiss()
                }
            })
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
    }

    private fun uploadRecording(customer: String, link: String) {
        getCountTime(requireContext(), Constant.homeProgress, Constant.homeHint).start()
        Constant.homeProgress.visibility = View.VISIBLE
        Constant.homeHint.visibility = View.VISIBLE
        try{
            val handy=Handy()
            // handy is released in finally even if getDuration throws. The value is scaled by
            // 0.001 and truncated: 2500 gives 2 seconds, while 800 or a null duration gives 0 and
            // stops the upload. An exception in this block is caught and the upload goes ahead.
            val duration=try { handy.getDuration(Recorder.audioPath) } finally { handy.release() }
            val second=duration?.toInt()?.times(0.001)?.toInt() ?: 0
            if(second<=0){
                showToast("文件时长为0,上传失败")
                return
            }
        }catch (e:Exception){
        }
        // Both the success and the failure callback hide the progress views; the failure message
        // is shown as a toast.
        Recorder.upload(customer,link,{
            Constant.homeProgress.visibility = View.INVISIBLE
            Constant.homeHint.visibility = View.INVISIBLE
            showToast("上传成功")
            // A paused recording was already stopped by finishRecording, so its file is complete
            // before the upload; on failure it stays in the files list, where the upload can be
            // tried again.
            Recorder.stopRecording("")
        },{
            Constant.homeProgress.visibility = View.INVISIBLE
            Constant.homeHint.visibility = View.INVISIBLE
            showToast(it)
        })
    }

    /**
     * 录音开始
     */
    private fun startRecording() {
        var success=false
        val context = requireActivity()
        if (!context.checkPermission()) return
        // Checks notification-listener access up to three times; each failed check shows a toast,
        // opens the access settings and waits two seconds. The loop ends after the third try
        // either way, and recording continues.
        for (i in 0..2){
            try {
                success=NotificationsUtils.isNotificationListenersEnabled(requireActivity())
            }catch (e:Exception){
            }
            if(success){
                break
            }
            Toast.makeText(activity, "请开启小海星通知栏权限", Toast.LENGTH_SHORT).show()
            NotificationsUtils.gotoNotificationAccessSetting(requireActivity())
            Thread.sleep(2000)
        }
        recordingTime = 0 //录音清零
        // Both failure branches enable the control button again, because no state change will
        // arrive to do it.
        if (!Recorder.createFilename(requireContext(), User.userId)) {
            showToast(R.string.create_file_failed)
            control.isEnabled = true
            return
        }
        if (!Recorder.setUpRecorder()) {
            showToast(R.string.set_up_recorder_failed)
            control.isEnabled = true
            startActivity(Intent(activity,MainActivity::class.java))
            return
        }
        Recorder.startRecording() //开始录音
    }

    /**
     * 监听录音状态
     */
    private fun observeRecorderState() {
        Recorder.stateListener = object : RecorderStateListener {
            override fun changed(state: RECState) {
                // Stop clears the label and shows Prepare, Pause shows Pause, and every other
                // state starts counting and shows Recording.
                buttonState = when (state) {
                    RECState.Stop -> {
                        updateTimeProgress(0)
                        RecordButtonState.Prepare
                    }
                    RECState.Pause -> RecordButtonState.Pause
                    else -> {
                        performCounting()
                        RecordButtonState.Recording
                    }
                }
                updateButtonDisplay()
            }

            override fun occurError(message: String?) {
                message?.let { showToast(it) }
                control.isEnabled = true
            }
        }
    }

    /**
     * 修改按钮显示状态
     */
    private fun updateButtonDisplay() {
        // Prepare hides the save button, Recording shows it disabled, and Pause shows it enabled.
        status.text = buttonState.status
        control.isEnabled = true
        control.setBackgroundResource(buttonState.res)
        complete.isEnabled = buttonState.saveState.enabled
        complete.visibility = buttonState.saveState.visibility
        complete.setBackgroundResource(buttonState.saveState.res)
    }

    /**
     * Throttles restarts: a Recording report at 0 ms and a Resume report at 400 ms start only one
     * tick chain, while a report at 1500 ms cancels the pending tick and posts a new one.
     */
    private fun performCounting() {
        val now = System.currentTimeMillis()
        if (now - lastRecordMillis >= DELAY_MILLS) {
            lastRecordMillis = now
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, DELAY_MILLS)
        }
    }

    private fun setUpRunnable() {
        // The tick posts itself again only while Recording, so counting stops after a pause. In
        // Pause it redraws the label unchanged, and in Prepare it resets the time to 0. After 65
        // ticks the label shows formatSecondsToHMS(65).
        runnable = Runnable {
            if (buttonState == RecordButtonState.Recording) {
                recordingTime += 1
                handler.postDelayed(runnable, DELAY_MILLS)
            } else if (buttonState == RecordButtonState.Prepare) {
                recordingTime = 0
            }
            updateTimeProgress(recordingTime)
        }
    }

    private fun updateTimeProgress(second: Int) {
        duration.text = formatSecondsToHMS(second)
    }

    /**
     * Posted to the main looper, so upload callbacks and recorder errors can call it from any
     * thread.
     */
    private fun showToast(msg: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun showToast(msg: Int) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each recording state carries its status text, the control button's drawable and the save
     * button's appearance.
     */
    private enum class RecordButtonState(
        val status: String,
        @DrawableRes val res: Int,
        val saveState: SaveButtonState
    ) {
        Prepare("准备录音",R.drawable.record_prepare_icon, SaveButtonState.Invisible),
        Recording("正在录音", R.drawable.record_recording_icon, SaveButtonState.Disable),
        Pause("暂停中", R.drawable.record_recording_pause, SaveButtonState.Enable)
    }

    private enum class SaveButtonState(
        val visibility: Int,
        val enabled: Boolean,
        @DrawableRes val res: Int
    ) {
        /**
         * A resource of 0 makes setBackgroundResource remove the background.
         */
        Invisible(View.INVISIBLE, false, 0),
        Disable(View.VISIBLE, false, R.drawable.record_recording_save_disable),
        Enable(View.VISIBLE, true, R.drawable.record_recording_save)
    }

    companion object {
        /**
         * Used both as the tick interval and as the throttle window in performCounting.
         */
        const val DELAY_MILLS = 1000L
    }
}
