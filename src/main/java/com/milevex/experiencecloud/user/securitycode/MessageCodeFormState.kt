package com.milevex.experiencecloud.user.securitycode

/**
 * Message Code form .
 */
data class MessageCodeFormState(
    val phoneNumberError: Int? = null,
    val isPhoneNumberValid: Boolean = false
)
