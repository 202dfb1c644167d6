/*
 * Holds a permission name together with a numeric code and hint text.
 */
package com.milevex.experiencecloud.common

data class Result (
    val permission: String,
    val code: Int,
    val hint : String
)
