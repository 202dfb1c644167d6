package com.milevex.experiencecloud.user.securitycode

/**
 * Message Code success .
 */
data class MessageCodeSuccessView(
    val hint: Int
)
