/*
 * Holds a parsed login reply: an error code, a message, and user data as a map whose values are
 * themselves string-to-string maps.
 */
package com.milevex.experiencecloud.user.login.data.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

data class LoginResponse(
    val errcode: String = "", //返回错误码
    val message: String = "", //错误信息描述
    val data: Map<String, Map<String, String>>//登录用户数据
) {
    class Deserializer : ResponseDeserializable<LoginResponse> {
        override fun deserialize(reader: Reader): LoginResponse {
            // Fuel calls this to turn a response body into a LoginResponse, and a fresh Gson
            // instance is built on every call.
            return Gson().fromJson(reader, LoginResponse::class.java)
        }
    }
}
