/*
 * Posts a phone number and a from value to GetCodeUrl and reports the outcome through a callback
 * as HttpResult. A parsed body is checked with validateResult and becomes Success or Failure
 * carrying its message; with no parsed body the result is Failure with the error's message or
 * HTTP_SERVER_ERROR.
 */
package com.milevex.experiencecloud.user.securitycode.data

import com.github.kittinunf.fuel.httpPost
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.http.data.GetCodeUrl
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.http.data.setUpPostFuelManager
import com.milevex.experiencecloud.http.data.validateResult

class MessageCodeDataSource {
    fun getCode(phone: String,from:String, httpRes: (HttpResult<String>) -> Unit) {
        setUpPostFuelManager()
        val params = listOf("phone" to phone, "from" to from)
        // Fuel runs this handler when the response arrives, after getCode has already returned.
        val request = GetCodeUrl.httpPost(params).responseObject(HttpResponse.Deserializer()) { _, _, rst ->
            DLog.log(rst.component1().toString())
            rst.component1()?.let {
                val result = validateResult(it, rst.component2())
                if (result.success) {
                    httpRes(HttpResult.Success(result.message ?: ""))
                } else {
                    httpRes(HttpResult.Failure(result.message ?: ""))
                }
            } ?: run {

                httpRes(HttpResult.Failure((rst.component2()?.message ?: HTTP_SERVER_ERROR)))
            }
        }
        // Logged once the request is built, usually before the response handler has run.
        DLog.log(request.url, request.headers, request.parameters)
    }
}
