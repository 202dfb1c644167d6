/*
 * Wraps Android's MediaRecorder to capture microphone audio as AAC in an ADTS stream at 16000 Hz,
 * written to filePath. Callers set filePath, call initRecorder, then recordStart. recordPause and
 * recordResume switch capture off and on. recordStop releases the recorder and clears it, so
 * initRecorder must run again before the next recording.
 */
package com.milevex.experiencecloud.ui.home

import android.media.MediaRecorder
import com.milevex.experiencecloud.audio.Recorder
import java.io.IOException

class MediaRecordRecorder : Recorder.IAudioRecorder {
    private var mMediaRecorder: MediaRecorder? = null
    private var isRecord = false
    /**
     * Read only inside initRecorder, so it must be assigned before that call; changing it later
     * does not affect a recorder that already exists.
     */
    var filePath = ""
    override fun initRecorder() {
        // The setters follow the order MediaRecorder's state machine requires: audio source, then
        // output format, then encoder and output file.
        mMediaRecorder = MediaRecorder()
        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)//设置保存格式
        mMediaRecorder!!.setAudioSamplingRate(16000) //设置采样频率
        mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mMediaRecorder!!.setOutputFile(filePath)
    }

    override fun recordStart() {
        // If the recorder is null, because initRecorder has not run or recordStop has already run,
        // the call does nothing.
        if (mMediaRecorder == null)
            return
        try {
            mMediaRecorder!!.prepare()
            mMediaRecorder!!.start()
            isRecord = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun recordPause() {
        if (mMediaRecorder == null)
            return
        try {
            mMediaRecorder!!.pause()
            isRecord = false
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun recordResume() {
        if (mMediaRecorder == null)
            return
        try {
            mMediaRecorder!!.resume()
            isRecord = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun recordStop() {
        if (mMediaRecorder == null)
            return
        isRecord = false

        try {
            mMediaRecorder!!.stop()
            mMediaRecorder!!.release()
            mMediaRecorder = null
        } catch (e: Exception) {
            // stop() failed: reset before releasing the recorder
            mMediaRecorder!!.reset()
            mMediaRecorder!!.release()
            mMediaRecorder = null
        }
    }
}
