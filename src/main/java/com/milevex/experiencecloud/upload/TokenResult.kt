/*
 * Callback payload of getOSSInfo; oss is set only when success is true.
 */
package com.milevex.experiencecloud.upload

data class TokenResult(val success: Boolean = false, val oss: OSSInfo? = null, val message: String?)
