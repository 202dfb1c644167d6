package com.milevex.experiencecloud.user.datacenter.utils

/**
 * The three cards of the data centre.
 */
enum class FlagEnum(val value: Int) {
    UPLOADNUM(1),
    UPLOADDURATION(2),
    AVERAGEDURATION(3)
}
