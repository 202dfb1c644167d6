/*
 * Global mutable screen metrics, all zero until something assigns them.
 */
package com.milevex.experiencecloud.common

object Device {
    var widthPixels: Int = 0
    var heightPixels: Int = 0
    var density: Float = 0F
}
