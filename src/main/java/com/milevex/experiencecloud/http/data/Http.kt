/*
 * Configures the shared Fuel client before requests and turns server replies into a success flag
 * and message. Each setUp function writes base path, base parameters and headers onto the single
 * FuelManager instance, so the most recent call decides the headers of the requests that follow,
 * and the cookie is read from User at that moment. validateResult then maps a transport error, a
 * missing response or an errcode onto Http.
 */
package com.milevex.experiencecloud.http.data

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.milevex.experiencecloud.common.isOnline
import com.milevex.experiencecloud.user.data.User

/**
 * Chosen once, when this file's properties are first initialised; later isOnline results are not
 * picked up. The JVM property experiencecloud.server (e.g. http://127.0.0.1:18080) points the app
 * at another server, such as the replacements in stubs/.
 */
val baseUrl = System.getProperty("experiencecloud.server")?.let { "$it/mobile/" }
    ?: if(isOnline()) "https://app.example/mobile/" else "https://test.app.example/mobile/"

const val HTTP_SERVER_ERROR = "服务器异常，请重试"

private val CONTENT_TYPE_URLENCODED = "Content-Type" to "application/x-www-form-urlencoded"
private val CONTENT_TYPE_JSON = "Content-Type" to "application/json"
private val CONTENT_TYPE_FORM_DATA = "Content-Type" to "multipart/form-data"

// baseParameters: 需要设置所有请求都带的参数，在请求的 parameters 之前.
private val baseParameters : List<Pair<String, Any?>> = listOf()


// 获取默认的header
private val getBaseHeaders: Map<String, String>
    get() = if (User.cookie == null) mapOf(CONTENT_TYPE_JSON)
    else mapOf(CONTENT_TYPE_JSON, "cookie" to (User.cookie!!))

/**
 * Each header map adds the cookie only when User.cookie is set, next to its Content-Type.
 */
private val postBaseHeaders: Map<String, String>
    get() = if (User.cookie == null) mapOf(CONTENT_TYPE_URLENCODED)
    else mapOf(CONTENT_TYPE_URLENCODED, "cookie" to (User.cookie!!))

private val voiceUploadBaseHeaders : Map<String, String>
    get() = if (User.cookie == null) mapOf(CONTENT_TYPE_FORM_DATA)
    else mapOf(CONTENT_TYPE_FORM_DATA, "cookie" to (User.cookie!!))

private val mobileUploadBaseHeaders : Map<String, String>
    get() = if (User.cookie == null) mapOf(CONTENT_TYPE_URLENCODED)
    else mapOf(CONTENT_TYPE_URLENCODED, "cookie" to (User.cookie!!))

/**
 * Switches the shared client to form-encoded headers; call it before issuing the request it is
 * meant for.
 */
fun setUpPostFuelManager(){
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = postBaseHeaders
    }
}

fun setUpGetFuelManager () {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = getBaseHeaders
    }
}

fun setUpVoiceUploadFuelManager() {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = voiceUploadBaseHeaders
    }
}

fun setUpMobileUploadFuelManager() {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = mobileUploadBaseHeaders
    }
}

/**
 * A FuelError takes precedence over any response; errcode 0 is the only success, 419 also starts a
 * relogin before returning a retry message, and a null response yields HTTP_SERVER_ERROR.
 */
fun validateResult(resp: HttpResponse?, error : FuelError?) : Http {
    if(error != null) return Http(success = false, error.localizedMessage)
    resp?.let {
        return when(it.errcode){
            "0" -> Http(success = true, it.message)
            "-1" -> Http(success = false, it.message)
            "420" -> Http(success = false, it.message)
            "419" -> {
                ReLoginHelper.reLogin(null, null)
                Http(success = false, "服务器开小差了，请2秒后重试")
            }
            else -> Http(success = false, it.message)
        }
    }?: return Http(success = false, HTTP_SERVER_ERROR)
}

/**
 * Outcome handed to callers: whether the request succeeded and the message to show.
 */
data class Http (
    val success : Boolean = false,
    val message : String? = null
)
