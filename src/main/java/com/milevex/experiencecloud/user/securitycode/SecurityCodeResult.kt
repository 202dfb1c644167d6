package com.milevex.experiencecloud.user.securitycode

/**
 * Authentication result : success (send message) or error message.
 */
data class SecurityCodeResult(
    val success: MessageCodeSuccessView? = null,
    val failure: String? = null
)
