package com.milevex.experiencecloud.user.data

import android.content.Context
import com.milevex.experiencecloud.common.loadStrings
import com.milevex.experiencecloud.common.remove
import com.milevex.experiencecloud.common.storeStrings
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.login.data.model.UserInfo

/**
 * The signed-in user, kept in SharedPreferences so that it survives a restart. context is set by
 * the Application before any request is made.
 */
object User {
    private const val SP_NAME = "com.milevex.experiencecloud.user.data"
    private const val COOKIE = "cookie"
    private const val ID = "id"
    private const val USER_NAME = "user_name"
    private const val NAME = "name"
    private const val PHONE = "phone"
    private const val UPLOAD_TYPE = "upload_type"
    private const val VOICE = "voice"
    private const val PASSWORD = "password"

    lateinit var context: Context

    private fun load(key: String) = context.loadStrings(SP_NAME, listOf(key))[0]

    /**
     * The Cookie header value, or null when signed out.
     */
    val cookie: String?
        get() = load(COOKIE).ifEmpty { null }

    /**
     * Keeps the name=value part of every Set-Cookie of the login answer; HttpPassValue sends the
     * same value through Constant.requestSession.
     */
    fun storeUserCookie(cookies: ArrayList<String>) {
        val cookie = cookies.joinToString("; ") { it.substringBefore(";").trim() }
        context.storeStrings(SP_NAME, listOf(COOKIE to cookie))
        Constant.requestSession = cookie
    }

    fun clearUserCookie() {
        context.remove(SP_NAME, listOf(COOKIE))
        Constant.requestSession = ""
    }

    /**
     * tag 1 is name and password, tag 2 phone and code; only tag 1 keeps the password, which
     * ReLoginHelper signs in with again.
     */
    fun storeUserInfo(userInfo: UserInfo, tag: Int, passwordMd5Md5: String) {
        val pairs = mutableListOf(
            ID to userInfo.id,
            USER_NAME to userInfo.user_name,
            NAME to userInfo.name,
            PHONE to userInfo.phone,
            UPLOAD_TYPE to userInfo.upload_type,
            VOICE to userInfo.voice.toString()
        )
        if (tag == 1) pairs += PASSWORD to passwordMd5Md5
        context.storeStrings(SP_NAME, pairs)
    }

    val userId: String
        get() = load(ID)

    val user_name: String
        get() = load(USER_NAME)

    val name: String
        get() = load(NAME)

    val phone: String
        get() = load(PHONE)

    /**
     * "1" asks for the customer before an upload, "2" uploads at once.
     */
    val uploadType: String
        get() = load(UPLOAD_TYPE)

    val hasVoice: Boolean
        get() = load(VOICE).toBoolean()

    val passwordMd5Md5: String
        get() = load(PASSWORD)
}
