/*
 * Publishes the user's name and phone, and the outcome of each logout, as LiveData for observers.
 * logout sends a GET to LogoutUrl and posts one LogoutResult per reply. Values are written with
 * postValue, so the request callback can set them off the main thread.
 */
package com.milevex.experiencecloud.ui.mine.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.httpGet
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.LogoutUrl
import com.milevex.experiencecloud.http.data.setUpGetFuelManager
import com.milevex.experiencecloud.http.data.validateResult
import com.milevex.experiencecloud.ui.mine.data.LogoutResult
import com.milevex.experiencecloud.ui.mine.data.MineInfo
import com.milevex.experiencecloud.user.data.User

class MineViewModel: ViewModel() {

    private val _info = MutableLiveData<MineInfo>()
    val info: LiveData<MineInfo> = _info

    private val _logoutResult = MutableLiveData<LogoutResult>()
    val logoutResult:LiveData<LogoutResult> = _logoutResult

    fun displayUserInfo(){
        _info.postValue(MineInfo(User.name, User.phone))
    }

    fun logout(){
        setUpGetFuelManager()
        // component1 is the deserialized body and component2 is the error; if a body exists, it is
        // used even when an error is also present.
        LogoutUrl.httpGet().responseObject(HttpResponse.Deserializer()){
            _, _, result ->
            result.component1()?.let { response ->
                val http = validateResult(response, result.component2())
                _logoutResult.postValue(LogoutResult(http.success, http.message ?: "退出登录失败"))
                // Returning here keeps the failure result below from also being posted.
                return@responseObject
            }
            // Reached only when no body was deserialized; falls back to HTTP_SERVER_ERROR when the
            // error carries no message.
            _logoutResult.postValue(LogoutResult(false, result.component2()?.message ?: HTTP_SERVER_ERROR))
        }
    }
}
