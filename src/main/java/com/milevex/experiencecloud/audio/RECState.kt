/*
 * The four states a recording can be in; Resume follows a Pause.
 */
package com.milevex.experiencecloud.audio

enum class RECState {
    Stop, Recording, Pause, Resume
}
