/*
 * Keeps one module-wide 15-minute countdown, where each call to getCountTime cancels the previous
 * timer and replaces it. The returned timer is not started, so the caller must call start(). When
 * it finishes with the progress bar and hint still showing, it hides both and shows an
 * upload-timeout toast.
 */
package com.milevex.experiencecloud.common

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

var cdt: CountDownTimer? = null

fun getCountTime(
    context: Context,
    progress: ProgressBar,
    hint: TextView
): CountDownTimer {
    cdt?.cancel()
    // 60 * 15 * 1000 = 900,000 ms in total, ticking every 60,000 ms; ticks only log.
    cdt = object : CountDownTimer((60 * 15 * 1000).toLong(), 60 * 1000.toLong()) {
        override fun onTick(millisUntilFinished: Long) {
            DLog.log("CDTTEST", "on tick")
        }
        override fun onFinish() { //正常计时完毕 触发此方法
            DLog.log("CDTTEST", "on finish")
            // If something already hid either view, the upload is taken as finished and no toast
            // is shown.
            if (progress.visibility == View.VISIBLE && hint.visibility == View.VISIBLE) {
                progress.visibility = View.INVISIBLE
                hint.visibility = View.INVISIBLE
                Toast.makeText(context, "上传超时，请前往文件列表重新上传", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
    return cdt as CountDownTimer
}
