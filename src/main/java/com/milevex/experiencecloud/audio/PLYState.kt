/*
 * States Player reports to its listener; Resume follows a Pause.
 */
package com.milevex.experiencecloud.audio

enum class PLYState {
    Playing, Pause, Resume, Stop, Error
}
