/*
 * Receives each state that Player reports through change.
 */
package com.milevex.experiencecloud.audio

interface PlayerStateListener {
    fun change(state: PLYState)
}
