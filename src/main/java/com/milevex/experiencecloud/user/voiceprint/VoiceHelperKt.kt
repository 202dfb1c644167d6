/*
 * Declares an empty class with no members, state or behavior.
 */
package com.milevex.experiencecloud.user.voiceprint

class VoiceHelperKt
