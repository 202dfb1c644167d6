/*
 * Prints each argument only in debug builds, which isDebugBuildType never reports.
 */
package com.milevex.experiencecloud.common

class DLog {
    companion object {
        fun log(vararg arg: Any?) {
            if (isDebugBuildType()) {
                for (a in arg) {
                    println(a)
                }
            }
        }
    }
}
