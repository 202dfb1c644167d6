/*
 * Sends a login POST request and reports the outcome once through the httpRes callback. The form
 * parameters depend on tag: tag 1 sends name with a doubly MD5-hashed password, and any other tag
 * sends phone with the raw password as verify. On errcode "0", the Set-Cookie header and the
 * parsed user_info are stored in User before HttpResult.Success is delivered. Every other path
 * delivers HttpResult.Failure with a message.
 */
package com.milevex.experiencecloud.user.login.data

import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.milevex.experiencecloud.common.md5
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.Http
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.http.data.LoginUrl
import com.milevex.experiencecloud.http.data.setUpPostFuelManager
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.login.data.model.LoginResponse
import com.milevex.experiencecloud.user.login.data.model.UserInfo

class LoginDataSource {

    fun login(tag:Int, username: String, password: String, httpRes: (HttpResult<UserInfo>) -> Unit) {
        val params = mutableListOf(Pair("tag", "$tag"))
        // The hash is computed before the branch because storeUserInfo receives it for every tag,
        // including phone logins.
        val passwordMd5Md5 = password.md5().md5()
        if (tag == 1) {
            params.add(Pair("name", username))
            params.add(Pair("password", passwordMd5Md5))
        } else {
            params.add(Pair("phone", username))
            params.add(Pair("verify", password))
        }
        setUpPostFuelManager()
        LoginUrl.httpPost(params).responseObject(LoginResponse.Deserializer()) { _, resp, result ->
            val (loginRsp, err) = result
            loginRsp?.let {
                // A transport or parse error takes precedence even when a response object exists.
                err?.let { e ->
                    httpRes(HttpResult.Failure(e.toString()))
                    return@responseObject
                }

                // Only the string "0" counts as success; any other code, such as "1", fails with
                // the server's message.
                val httpCall = when (it.errcode) {
                    "0" -> Http(true, it.message)
                    else -> Http(false, it.message)
                }
                if (!httpCall.success) {
                    httpRes(HttpResult.Failure(httpCall.message ?: ""))
                    return@let
                }

                // 存储cookie
                (resp.get("Set-Cookie") as? ArrayList<String>)?.run {
                    User.storeUserCookie(this)
                }

                it.data?.let { data ->
                    when {
                        !data.containsKey("user_info") -> {
                            httpRes(HttpResult.Failure("缺失 user_info 字段"))
                            return@responseObject
                        }
                    }

                    // The untyped user_info map value is converted to UserInfo by serialising it
                    // back to JSON and parsing that JSON.
                    val json = Gson().toJson(data["user_info"])
                    val userInfo = Gson().fromJson(json, UserInfo::class.java)

                    // 存储帐号密码和登录方式
                    User.storeUserInfo(userInfo, tag, passwordMd5Md5)

                    httpRes(HttpResult.Success(userInfo))
                } ?: httpRes(HttpResult.Failure("缺失 user_info 字段"))
                return@responseObject
            } ?: run {
                // A null err, or an err with a null message, falls back to HTTP_SERVER_ERROR.
                val msg = err?.message ?: HTTP_SERVER_ERROR
                httpRes(HttpResult.Failure(msg))
                return@responseObject
            }
        }
    }
}
