/*
 * Models the server's common reply envelope and parses it from JSON with Gson; data is left as Any
 * for callers to interpret.
 */
package com.milevex.experiencecloud.http.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

data class HttpResponse (
    val errcode : String = "",
    val message : String = "",
    val data : Any
) {
    class Deserializer : ResponseDeserializable<HttpResponse> {
        override fun deserialize(reader: Reader): HttpResponse {
            return Gson().fromJson(reader, HttpResponse::class.java)
        }
    }
}
