package com.milevex.experiencecloud.user.password.ui

data class ResetPwdResult(
    /**
     * Success resetting password.
     */
    val success: Boolean = false,

    /**
     * A short descriptive message
     */
    val message: String?,
)
