/*
 * Wraps at most one MediaPlayer at a time. Each playWith releases the previous player and then
 * prepares the new file synchronously. Every state set through change is passed to the single
 * listener. Completion and errors release the player and report Stop or Error, so player is null
 * whenever state is Stop or Error.
 */
package com.milevex.experiencecloud.audio

import android.media.MediaPlayer
import com.milevex.experiencecloud.common.DLog

/**
 * Plays one file at a time and tells the listener every change of state.
 */
object Player {
    private var listener: PlayerStateListener? = null
    private var player: MediaPlayer? = null

    var state: PLYState = PLYState.Stop
        private set

    fun setListener(listener: PlayerStateListener) {
        this.listener = listener
    }

    private fun change(state: PLYState) {
        this.state = state
        listener?.change(state)
    }

    fun playWith(path: String) {
        // A silent stop, so the listener is not told Stop just before it hears Playing.
        stop(false)
        val mp = MediaPlayer()
        player = mp
        mp.setOnCompletionListener { stop(true) }
        mp.setOnErrorListener { _, _, _ ->
            release()
            change(PLYState.Error)
            true
        }
        try {
            mp.setDataSource(path)
            // Blocks until the file is ready; a bad path or format goes to the catch below.
            mp.prepare()
            mp.start()
            change(PLYState.Playing)
        } catch (e: Exception) {
            DLog.log(e.localizedMessage)
            release()
            change(PLYState.Error)
        }
    }

    fun pause() {
        player?.pause()
        change(PLYState.Pause)
    }

    fun resume() {
        player?.start()
        change(PLYState.Resume)
    }

    /**
     * notify false stops silently, for a caller that resets its own views.
     */
    fun stop(notify: Boolean) {
        release()
        if (notify) change(PLYState.Stop) else state = PLYState.Stop
    }

    private fun release() {
        player?.release()
        player = null
    }
}
