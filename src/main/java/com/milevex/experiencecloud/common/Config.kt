/*
 * Build switches; isOnline is true and isDebugBuildType is always false.
 */
package com.milevex.experiencecloud.common

private const val SHIP_FLAVOR = "prod"
private const val online = "prod"

fun isOnline(): Boolean {
    return online == SHIP_FLAVOR
}

fun isDebugBuildType(): Boolean {
    return false
}
