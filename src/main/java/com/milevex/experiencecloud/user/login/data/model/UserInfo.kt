/*
 * Carries one user's profile as plain strings covering ids, contact details, status and
 * timestamps, plus a voice flag. Every field has a default, so an instance can be built with no
 * arguments.
 */
package com.milevex.experiencecloud.user.login.data.model

data class UserInfo(
    val id: String = "", //用户ID
    val phone: String = "", //手机号
    val name: String = "",//用户姓名
    val email: String = "",//邮箱地址
    val brand_id: String = "",
    val business_id: String = "", //商家ID
    val status: String = "", //用户状态
    val upload_type: String = "",
    val created_at: String = "",
    val updated_at: String = "",
    val user_name: String = "", //登录名
    val last_login_time: String = "",
    val password_time: String = "",
    val voice: Boolean = false,
)
