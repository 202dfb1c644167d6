/*
 * Holds either typed data on success or an error string on failure, and toString prints whichever
 * one is held.
 */
package com.milevex.experiencecloud.http.data

sealed class HttpResult<out T : Any> {
    data class Success<out T : Any>(val data: T) : HttpResult<T>()
    data class Failure(val error: String) : HttpResult<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> data.toString()
            is Failure -> error
        }
    }
}
