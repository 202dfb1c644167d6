/*
 * Drives a single lazily created MediaRecorder that writes microphone audio as AAC in an ADTS
 * file. The order is setUpRecorder, startRecording, stopRecording and finally releaseRecorder;
 * stopRecording resets the recorder and fires completion. Errors are logged and turned into false
 * or ignored rather than thrown.
 */
package com.milevex.experiencecloud.user.voiceprint

import android.media.MediaRecorder
import com.milevex.experiencecloud.common.DLog
import java.io.IOException

class VoiceHelper {
    private val recorder: MediaRecorder by lazy { MediaRecorder() }
    var completion:(() -> Unit)? = null

    fun setUpRecorder(absPath :String):Boolean {
        return try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(absPath)
            true
        }catch (e :IllegalStateException){
            DLog.log(e.printStackTrace())
            false
        }
    }

    /**
     * Only valid after setUpRecorder. Failures are logged and reported as false.
     */
    fun startRecording(): Boolean {
        try {
            recorder.prepare()
            recorder.start()
            DLog.log("声纹识别：开始")
            return true
        } catch (e: IOException) {
            DLog.log(e.printStackTrace())
        }catch (e:IllegalStateException){
            DLog.log("State Error: ${e.localizedMessage}")
        }
        return false
    }

    fun stopRecording(){
        recorder.run {
            try {
                stop()
                reset()
                DLog.log("声纹识别：结束")
                // Reached only when stop and reset both succeed, so a failed stop never fires
                // completion.
                completion?.invoke()
            }catch (e :IllegalStateException){
                System.out.print("ERR STATE: ${e.localizedMessage}")
            }
        }
    }

    fun releaseRecorder(){
        // The lazy property keeps this released instance, so the helper cannot record again
        // afterwards.
        recorder.release()
    }
}
