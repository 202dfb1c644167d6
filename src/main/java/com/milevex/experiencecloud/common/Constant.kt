/*
 * Shared hex color strings for grey, dark text and accent yellow.
 */
package com.milevex.experiencecloud.common

const val NORMAL_GREY_COLOR = "#999999"
const val BLACK_FONT_COLOR = "#3F3F3F"
const val SECONDARY_COLOR = "#FFCA1C"
