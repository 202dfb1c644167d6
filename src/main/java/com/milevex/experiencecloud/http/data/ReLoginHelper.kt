/*
 * Re-runs the login request with the credentials kept in User after clearing the old cookie, and
 * reports the outcome through optional success and failure callbacks. The request is posted with
 * Fuel and decoded by LoginResponse.Deserializer. An errcode of "0" counts as success, and then
 * the Set-Cookie header and the user_info entry are stored back into User. Every other outcome
 * calls failure with a message, so each run ends in exactly one of the two callbacks.
 */
package com.milevex.experiencecloud.http.data

import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.login.data.model.LoginResponse
import com.milevex.experiencecloud.user.login.data.model.UserInfo

class ReLoginHelper {

    companion object {
        /**
         * A login that succeeds without response.data is reported as a failure.
         */
        fun reLogin(success: (() -> Unit)?, failure: ((String) -> Unit)?) {
            val params = mutableListOf("tag" to "1")
            val password = User.passwordMd5Md5
            params.add("name" to User.user_name)
            params.add("password" to password)

            // clear cookie
            User.clearUserCookie()
            setUpPostFuelManager()
            LoginUrl.httpPost(parameters = params)
                .responseObject(LoginResponse.Deserializer()) { _, resp, loginRst ->
                    val response = loginRst.component1()
                    if (response != null) {
                        val error = loginRst.component2()
                        if (error != null) {
                            failure?.invoke(error.toString())
                            return@responseObject
                        }
                        // Only errcode "0" is treated as success; any other value, including null,
                        // takes the failure branch with the server message.
                        val http =
                            when (response.errcode) {
                                "0" -> Http(true, response.message)
                                else -> Http(false, response.message)
                            }

                        if (http.success) {
                            // store cookie
                            val cookies = resp.get("Set-Cookie")
                            (cookies as? ArrayList<String>)?.run { User.storeUserCookie(this) }

                            val data = response.data
                            if (data == null) failure?.invoke("缺失 user_info 字段")
                            data?.run {
                                // store user info
                                if (containsKey("user_info")) {
                                    // The map value is untyped, so it is written back to JSON to
                                    // let Gson build a UserInfo from it.
                                    val anyToString = Gson().toJson(data["user_info"])
                                    val userInfo =
                                        Gson().fromJson(anyToString, UserInfo::class.java)
                                    // The same password value read at the start is stored again
                                    // along with the new user info.
                                    User.storeUserInfo(userInfo, 1, password)
                                    success?.invoke()
                                } else {
                                    failure?.invoke("缺失 user_info 字段")
                                }
                            }
                        } else {
                            failure?.invoke(http.message ?: "")
                        }
                    } else {
                        // With no decoded response, the error's message is used, falling back to
                        // HTTP_SERVER_ERROR when there is none.
                        failure?.invoke(loginRst.component2()?.message ?: HTTP_SERVER_ERROR)
                    }
                }
        }
    }


}
