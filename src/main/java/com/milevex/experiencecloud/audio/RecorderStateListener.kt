/*
 * Callbacks through which Recorder reports state changes and error messages.
 */
package com.milevex.experiencecloud.audio

interface RecorderStateListener {
    fun changed(state: RECState)
    fun occurError(message: String?)
}
