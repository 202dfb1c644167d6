/*
 * Sign-in mode; LoginViewModel maps it to request tag 1 or 2.
 */
package com.milevex.experiencecloud.user

enum class LoginType {
    UsernameWithPassword,
    PhoneWithMessageCode
}
