@file:JvmName("OkHttpManagerKt")

package com.milevex.experiencecloud.http.data

import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.datacenter.utils.HttpPassValue
import okhttp3.Request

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

    // The form field names are fixed here; argument order does not matter because this is a map.
    val mMap = hashMapOf("first_level_name" to first_level_name,
            "second_level_name" to second_level_name,
            "remark" to remark,
            "function_name" to function_name)

    // The outcome is ignored: onError returns false and onResponse returns true, and neither does
    // anything else.
    OkHttpManager.postAsync(Constant.uploadLogUrl, mMap, object : ResultCallback<Any>() {
        override fun onError(request: Request, exception: Exception) = false

        override fun onResponse(response: Any) = true
    })

}

/**
 * The target URL is passed in, while the recipient and notification title are fixed.
 */
fun sendBUG(createBugUrl: String, errorDescription: String, bugLevel: String, bugDetail: String, bugFile: String, bugFunction: String) {
    val mMap = hashMapOf("user" to "reporter@mail.example",
            "Notification" to "小海星BUG提醒",
            "BugAbstract" to errorDescription,
            "BugLevel" to bugLevel,
            "BugInfo" to bugDetail,
            "BugFile" to bugFile,
            "BugPosition" to bugFunction)
    HttpPassValue.HttppostResponse(createBugUrl, mMap)
}
