package com.milevex.experiencecloud.user

/**
 * from is the value sent to "send" with the phone.
 */
enum class GetCodeFrom(val from: String) {
    Login("1"),
    ForgetPassword("2")
}
