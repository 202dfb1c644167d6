/*
 * Standalone helpers for time formatting, dates, countdowns, random codes, dp-to-pixel conversion
 * and network checks, with no state shared between them.
 */
package com.milevex.experiencecloud.common

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.CountDownTimer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val HOUR = 3600
private const val MINUTE = 60
const val PACKAGE_ID = "com.milevex.experiencecloud"
const val WARNING_CAPACITY = 0.01
private const val YMD_HMS_PATTERN = "yyyyMMddHHmmss"
private const val YMD_PATTERN = "yyyy-MM-dd"

/**
 * Pads single digits with a leading zero, so 5 becomes 05 while 12 stays 12.
 */
private fun Int.timeFormat(): String = if (this > 9) this.toString() else "0$this"

// Formats seconds as HH:mm:ss
fun formatSecondsToHMS(seconds: Int): String {
    // Example: 3725 seconds gives 1 hour and a remainder of 125, which is 2 minutes and 5 seconds,
    // so the result is 01:02:05.
    val hours = seconds / HOUR
    val rest = seconds - hours * HOUR
    val minutes = rest / MINUTE
    val ms = minutes.timeFormat() + ":" + (rest - minutes * MINUTE).timeFormat()
    val hms = hours.timeFormat() + ":" + ms
    return if (hours >= 0) hms else ms
}

private fun dateFormat(pattern: String) = SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE)

fun todayWithYMD(): String = dateFormat(YMD_PATTERN).format(Date())

fun todayWithYMDHMS(): String = dateFormat(YMD_HMS_PATTERN).format(Date())

/**
 * Runs one second longer than requested and ticks every countDownInterval seconds; onTick receives
 * whole seconds left.
 */
fun timer (seconds : Long, countDownInterval: Long, onTick : (Int) -> Unit, finish : () -> Unit) : CountDownTimer = object : CountDownTimer((seconds + 1) * 1000, countDownInterval * 1000) {
    override fun onFinish() = finish()

    override fun onTick(millisUntilFinished: Long) {
        // Milliseconds are truncated to seconds, a zero reading is dropped, and a first reading of
        // seconds+1 is reported as seconds, so a 10-second timer starts at 10.
        val secondsLeft = (millisUntilFinished * 0.001).toInt()
        if(secondsLeft == 0) return
        onTick(if(secondsLeft == seconds.toInt() + 1) secondsLeft - 1 else secondsLeft)
    }
}

// Random six-digit number
fun generateSixDigital() = (100000..999999).random()

/**
 * Adds 0.5 before truncating to round to the nearest pixel; at density 1.5, 15 dp is 22.5, plus
 * 0.5 gives 23.
 */
fun getPxFrom(dp: Int): Int = (dp * (Device.density) + 0.5f).toInt()

/**
 * 判断网络
 * */
fun isNetworkAvailable(activity: Activity): Boolean {
    val connectivity = activity.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns true as soon as any listed network reports CONNECTED; an empty list gives false.
    val info = connectivity.allNetworkInfo
    if (info.size > 0) {
        for (i in info.indices) {
            if (info[i].state == NetworkInfo.State.CONNECTED) {
                return true
            }
        }
    }
    return false
}
