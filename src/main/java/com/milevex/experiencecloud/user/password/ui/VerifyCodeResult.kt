package com.milevex.experiencecloud.user.password.ui

/**
 * Authentication result : success (verify code)
 */
data class VerifyCodeResult(
    /**
     * Success verify code.
     */
    val success: Boolean = false,

    /**
     * A short descriptive message.
     */
    val message: String?,
)
