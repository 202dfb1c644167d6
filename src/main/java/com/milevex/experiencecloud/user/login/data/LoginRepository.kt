/*
 * Passes each login result from LoginDataSource on to the caller, rebuilding Success with the same
 * user data and Failure with the same error text.
 */
package com.milevex.experiencecloud.user.login.data

import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.user.login.data.model.UserInfo

class LoginRepository(val dataSource: LoginDataSource) {

    fun login(tag:Int, username: String, password: String, httpRes: (HttpResult<UserInfo>) -> Unit) {
        dataSource.login(tag, username, password) {
            when (it) {
                is HttpResult.Success -> httpRes(HttpResult.Success(it.data))
                is HttpResult.Failure -> httpRes(HttpResult.Failure(it.error))
            }
        }
    }
}
