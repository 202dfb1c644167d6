/*
 * Holds the test and production base addresses and the relative endpoint paths for login, logout,
 * verification codes, password reset and uploads.
 */
package com.milevex.experiencecloud.http.data

//测试服务器地址
const val TestBaseUrl = "https://test.api.example/mobile/"

const val BaseUrl = "https://api.example/mobile/"

const val GetToken = "token"

//登陆
const val LoginUrl = "login"

//注销
const val LogoutUrl = "logout"

//获取验证码
const val GetCodeUrl = "send"

//提交验证码
const val ForgetPwdSubmitCodeUrl = "submit"

//重置密码
const val ResetPwdUrl = "reset"

//上传文件
const val UploadFileUrl = "upload"

//上传语音
const val UploadVoiceUrl = "voice"
