/*
 * Name and phone pair that MineViewModel copies from User for display.
 */
package com.milevex.experiencecloud.ui.mine.data

data class MineInfo(val name:String, val phone:String) {
}
