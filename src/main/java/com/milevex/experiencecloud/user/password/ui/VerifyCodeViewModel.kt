/*
 * Sends the phone number and the entered verify code to ForgetPwdSubmitCodeUrl with Fuel, then
 * publishes the server's verdict as a VerifyCodeResult on result. No local check runs first. The
 * request is logged when it is built, and the raw result is logged when the callback fires.
 */
package com.milevex.experiencecloud.user.password.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.httpPost
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.http.data.ForgetPwdSubmitCodeUrl
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.setUpPostFuelManager
import com.milevex.experiencecloud.http.data.validateResult

class VerifyCodeViewModel : ViewModel() {

    private val _result = MutableLiveData<VerifyCodeResult>()
    val result: LiveData<VerifyCodeResult> = _result

    fun postVerifyCode(phone: String, verify: String) {
        val parameters = listOf(
            "phone" to phone,
            "verify" to verify
        )
        setUpPostFuelManager()
        // responseObject returns the request at once, and the lambda runs later, when the response
        // or the error arrives.
        val request = ForgetPwdSubmitCodeUrl.httpPost(parameters)
            .responseObject(HttpResponse.Deserializer()) { _, _, result ->
                DLog.log(result.component1().toString())
                val (data, error) = result
                // When data is null, the message falls back from the error's message to
                // HTTP_SERVER_ERROR, and success stays false.
                if (data != null) {
                    val verifyCodeResponse = validateResult(data, error)
                    _result.postValue(VerifyCodeResult(verifyCodeResponse.success, verifyCodeResponse.message))
                } else {
                    val message = error?.message ?: HTTP_SERVER_ERROR
                    _result.postValue(VerifyCodeResult(message = message))
                }
            }
        // Logs the url, headers and parameters of the request after it has been issued.
        DLog.log(request.url, request.headers, request.parameters)
    }

}
