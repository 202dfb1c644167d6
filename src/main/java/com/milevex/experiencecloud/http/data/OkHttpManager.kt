/*
 * Sends form-encoded POST requests asynchronously through one shared OkHttp client and hands the
 * outcome to a ResultCallback on the main thread. postAsync builds the form body and headers, then
 * deliverResult enqueues the call. On an I/O failure the callback's onError runs. Otherwise the
 * status message, success flag, body text and code are packed into JSON and parsed by Gson into
 * the callback's mType before onResponse runs. Both paths post through a main-looper Handler, so
 * callbacks never run on OkHttp's worker thread. Two top-level helpers build field maps for log
 * uploads and bug reports.
 */
package com.milevex.experiencecloud.http.data

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.datacenter.utils.HttpPassValue
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object OkHttpManager {
    /**
     * Created on first use and then reused by every request, so all calls share the 40-second
     * connect, read and write timeouts.
     */
    private val mOkHttpClient by lazy {
        OkHttpClient().newBuilder()
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private val mHandler by lazy { Handler(Looper.getMainLooper()) }

    private val mGson by lazy { Gson() }

    /**
     * Each map entry becomes one form field. User.cookie must be non-null, or the !! throws
     * before anything is sent.
     */
    fun postAsync(url: String, map: Map<String, String>, callback: ResultCallback<*>) {

        val formBody = FormBody.Builder()
        for (entry in map.entries) {
            formBody.add(entry.key, entry.value)
        }
        val request = Request.Builder()
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Cookie", User.cookie!!)
            .url(url).post(formBody.build()).build()

        deliverResult(callback, request)
    }

    private fun deliverResult(callback: ResultCallback<*>, request: Request) {
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                sendFailureStringCallback(request, e, callback)
            }

            // A response with an error status still comes here, not to onFailure; only the
            // issuccess field tells it apart.
            override fun onResponse(call: Call, response: Response) {
                // The response summary is written as JSON and converted to the callback's type via
                // Gson
                val result = mGson.toJson(hashMapOf(
                    "message" to response.message,
                    "issuccess" to response.isSuccessful,
                    "body" to response.body?.string(),
                    "code" to response.code
                ))
                // Fields that the type at callback.mType lacks are dropped by Gson, and the
                // unchecked cast lets the decoded object reach a callback of any type parameter.
                val mObject = mGson.fromJson<Any>(result, callback.mType)
                sendSuccessResultCallback(mObject, callback as ResultCallback<Any>)

            }
        })
    }

    fun sendFailureStringCallback(request: Request, exception: Exception, callback: ResultCallback<*>) {
        mHandler.post {
            callback.onError(request, exception)
        }
    }

    fun sendSuccessResultCallback(mObject: Any, callback: ResultCallback<Any>) {
        mHandler.post {
            callback.onResponse(mObject)
        }
    }
}

/**
 * uploadLogUrl
 * 1、第一级分类名字
 * 2、第二级分类名字
 * 3、备注
 */
fun uploadLog(
        first_level_name: String,
        second_level_name: String,
        function_name: String,
        remark: String
) {

    val mMap = hashMapOf("first_level_name" to first_level_name,
            "second_level_name" to second_level_name,
            "remark" to remark,
            "function_name" to function_name)

    // Both callback results are discarded, so nothing reacts to the outcome, and the call still
    // needs User.cookie set because postAsync requires it.
    OkHttpManager.postAsync(Constant.uploadLogUrl, mMap, object : ResultCallback<Any>() {
        override fun onError(request: Request, exception: Exception) = false

        override fun onResponse(response: Any) = true
    })

}

fun sendBUG(createBugUrl: String, errorDescription: String, bugLevel: String, bugDetail: String, bugFile: String, bugFunction: String) {
    // The reporter address and notification title are fixed, while the other fields come from the
    // arguments, and the map is sent through HttpPassValue rather than OkHttpManager.
    val mMap = hashMapOf("user" to "reporter@mail.example",
            "Notification" to "小海星BUG提醒",
            "BugAbstract" to errorDescription,
            "BugLevel" to bugLevel,
            "BugInfo" to bugDetail,
            "BugFile" to bugFile,
            "BugPosition" to bugFunction)
    HttpPassValue.HttppostResponse(createBugUrl, mMap)
}
