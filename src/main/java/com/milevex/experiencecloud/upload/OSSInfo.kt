/*
 * Temporary OSS access credentials that TokenViewModel builds from the token reply's data map.
 */
package com.milevex.experiencecloud.upload

data class OSSInfo(val success: Boolean,
                   val error: String = "",
                   val accessKeySecret: String,
                   val accessKeyId: String,
                   val expiration: String,
                   val securityToken: String)
