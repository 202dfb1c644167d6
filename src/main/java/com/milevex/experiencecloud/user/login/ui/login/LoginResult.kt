package com.milevex.experiencecloud.user.login.ui.login

import com.milevex.experiencecloud.user.login.data.model.UserInfo

/**
 * Authentication result : success (user details) or error message.
 */
data class LoginResult(
    val success: UserInfo? = null,
    val errorMsg: String? = null
)
