/*
 * Fetches temporary OSS credentials from GetToken and reports the outcome through a callback
 * instead of LiveData. The reply's untyped data map is re-serialized with Gson and bound to
 * OSSInfo. Failure, missing data and success each end in a single TokenResult.
 */
package com.milevex.experiencecloud.upload

import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import com.milevex.experiencecloud.http.data.GetToken
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.setUpGetFuelManager
import com.milevex.experiencecloud.http.data.validateResult

class TokenViewModel:ViewModel() {

    /***
     *  获取OSS，并以result回调的形式返回成功或失败的信息
     *
     */
    fun getOSSInfo(result:(TokenResult) -> Unit){
        setUpGetFuelManager()
        GetToken.httpGet().responseObject(HttpResponse.Deserializer()){
            _, _, infoResult ->
            infoResult.component1()?.let { response ->
                val http = validateResult(response, infoResult.component2())
                // When validation fails, validateResult's message is passed on and the data field
                // is never read.
                if (!http.success) {
                    result(TokenResult(success = false, message = http.message))
                    return@responseObject
                }
                val message = http.message

                (response.data as? Map<*, *>)?.let { data ->
                    if(data.isEmpty()){
                        // An empty map is reported the same way as a missing or non-map data field
                        // below.
                        result(TokenResult(success = false, message = "oss_info 字段缺失"))
                        return@responseObject
                    }
                    // Converts the untyped map back to JSON so Gson can bind its keys to OSSInfo's
                    // fields.
                    val ossInfo = Gson().fromJson(
                        Gson().toJson(data),
                        OSSInfo::class.java
                    )
                    result(TokenResult(success = true, oss = ossInfo, message = message))
                } ?: result(TokenResult(success = false, message = "oss_info 字段缺失"))
                return@responseObject
            }
            // No body was deserialized, so the error's message is used, or HTTP_SERVER_ERROR when
            // it has none.
            result(TokenResult(success =  false, message = infoResult.component2()?.message ?: HTTP_SERVER_ERROR))
        }
    }
}
