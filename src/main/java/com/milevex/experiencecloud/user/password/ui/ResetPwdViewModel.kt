/*
 * Checks a new password pair, then posts the phone and the password run through md5 twice to
 * ResetPwdUrl via Fuel, publishing the outcome as a ResetPwdResult on result. A failed local check
 * posts its message and returns before any request is built. Each result carries either the
 * server's verdict or an error message.
 */
package com.milevex.experiencecloud.user.password.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.httpPost
import com.milevex.experiencecloud.common.md5
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.ResetPwdUrl
import com.milevex.experiencecloud.http.data.setUpPostFuelManager
import com.milevex.experiencecloud.http.data.validateResult

class ResetPwdViewModel : ViewModel() {

    private val _result = MutableLiveData<ResetPwdResult>()
    val result: LiveData<ResetPwdResult> = _result

    fun resetPassword(phone: String, password: String, again: String) {

        // The mismatch check runs before the length check, so "abc12"/"abc13" reports that the
        // passwords differ, while "abc12"/"abc12" passes here and then fails the six-character
        // rule.
        if (password != again) {
            _result.postValue(ResetPwdResult(message = "两次密码不同"))
            return
        }

        if (password.length < 6 || again.length < 6) {
            _result.postValue(ResetPwdResult(message = "密码不可少于六位"))
            return
        }

        // 密码传输前加密
        val pwdMd5 = password.md5().md5()
        // The same hash is sent as both password and repassword, because the two inputs were
        // already found to be equal.
        val parameters = listOf(
            "phone" to phone,
            "password" to pwdMd5,
            "repassword" to pwdMd5
        )

        setUpPostFuelManager()
        ResetPwdUrl.httpPost(parameters)
            .responseObject(HttpResponse.Deserializer()) { _, _, result ->
                val (data, error) = result
                // When data is null, the message is the Fuel error's message, or HTTP_SERVER_ERROR
                // if there is none, and success keeps its false default.
                if (data != null) {
                    val resetResponse = validateResult(data, error)
                    _result.postValue(
                        ResetPwdResult(
                            success = resetResponse.success,
                            message = resetResponse.message
                        )
                    )
                } else {
                    val msg = error?.message ?: HTTP_SERVER_ERROR
                    _result.postValue(ResetPwdResult(message = msg))
                }
            }
    }

}
