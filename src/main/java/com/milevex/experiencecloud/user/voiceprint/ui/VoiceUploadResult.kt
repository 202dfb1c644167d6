/*
 * Holds an upload outcome: a success flag and an optional message.
 */
package com.milevex.experiencecloud.user.voiceprint.ui

data class VoiceUploadResult(val success:Boolean = false,val error:String?)
