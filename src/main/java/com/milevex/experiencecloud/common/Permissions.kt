/*
 * Finds the first permission from Permission that is not granted and asks for only that one.
 * unauthorizedPermission returns that entry as a Result, or the all-granted marker.
 * checkPermission returns true for the marker; otherwise it requests the single permission using
 * its enum code as the request code and returns false. The caller must handle the permission
 * result and call checkPermission again to move on to the next missing one.
 */
package com.milevex.experiencecloud.common

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Marker code; it must differ from the real request codes 100 to 500, or that permission would be
 * skipped.
 */
const val ENABLED_ALL_PERMISSIONS_CODE = 9999

/**
 * 返回未被授权的权限
 *
 * @param context 上下文
 * @return 返回表示可用权限的code，如果code为9999，那么权限都已打开，不为9999为任意一个未授权的权限code
 */
fun unauthorizedPermission(context: Context): Result {
    var unauthorizedCode =
        Result(
            Permission.ALL_PERMISSIONS_BEEN_OPENED.permission,
            Permission.ALL_PERMISSIONS_BEEN_OPENED.code,
            Permission.ALL_PERMISSIONS_BEEN_OPENED.hint
        )
    // Declaration order decides which is reported: with CALL_PHONE and RECORD_AUDIO both denied,
    // the result has code 100.
    for (permission in Permission.values()) {
        if (permission.code != ENABLED_ALL_PERMISSIONS_CODE) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission.permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                unauthorizedCode = Result(permission.permission, permission.code, permission.hint)
                break
            }
        }
    }
    return unauthorizedCode
}

/**
 * 请求未获准的权限
 *
 * @receiver 当前activity
 */
fun Activity.checkPermission(): Boolean {
    val unauthorizedPermission = unauthorizedPermission(this)
    if (unauthorizedPermission.code == ENABLED_ALL_PERMISSIONS_CODE) return true
    //请求没有被授予的权限
    this.requestPermissions(arrayOf(unauthorizedPermission.permission), unauthorizedPermission.code)
    return false
}
