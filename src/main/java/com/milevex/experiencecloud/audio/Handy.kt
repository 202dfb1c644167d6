package com.milevex.experiencecloud.audio

import android.media.MediaMetadataRetriever

/**
 * Reads an audio file's metadata.
 */
class Handy {
    private val retriever = MediaMetadataRetriever()

    /**
     * The duration in milliseconds, or null when it is unknown.
     */
    fun getDuration(path: String): Long? {
        retriever.setDataSource(path)
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    }

    fun release() {
        retriever.release()
    }
}
