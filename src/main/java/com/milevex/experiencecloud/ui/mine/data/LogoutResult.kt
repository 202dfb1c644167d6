/*
 * Outcome of a logout request: a success flag and an optional message.
 */
package com.milevex.experiencecloud.ui.mine.data

data class LogoutResult(val success: Boolean = false,
                        val message: String?)
