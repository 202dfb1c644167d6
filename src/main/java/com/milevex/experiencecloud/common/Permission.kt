/*
 * Lists the permissions to check, in declaration order, each with its request code and a user
 * hint. The last entry is a marker meaning every permission is granted, not a real permission.
 */
package com.milevex.experiencecloud.common

enum class Permission(val permission: String, val code: Int, val hint: String) {
    CALL_PHONE(android.Manifest.permission.CALL_PHONE, 100, "请打开【电话】权限"),
    RECORD_AUDIO(android.Manifest.permission.RECORD_AUDIO, 200, "请打开【麦克风】权限"),
    /**
     * Uses the same hint as CALL_PHONE.
     */
    READ_PHONE_STATE(android.Manifest.permission.READ_PHONE_STATE, 300, "请打开【电话】权限"),
    READ_EXTERNAL_STORAGE(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        400,
        "请打开【存储】权限"
    ),
    WRITE_EXTERNAL_STORAGE(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        500,
        "请打开【存储】权限"
    ),
    /**
     * "opened" is not a manifest permission; unauthorizedPermission skips this entry by its code.
     */
    ALL_PERMISSIONS_BEEN_OPENED("opened", ENABLED_ALL_PERMISSIONS_CODE, "所有权限都已打开")
}
