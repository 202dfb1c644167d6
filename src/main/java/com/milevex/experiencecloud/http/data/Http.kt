package com.milevex.experiencecloud.http.data

/**
 * Defaults describe a failure with no message, so a bare Http() reads as unsuccessful.
 */
data class Http (
    val success : Boolean = false,
    val message : String? = null
)
