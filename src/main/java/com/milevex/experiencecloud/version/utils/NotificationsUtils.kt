/*
 * Checks, and opens the settings for, the system's notification-listener access for this package.
 */
package com.milevex.experiencecloud.version.utils

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.milevex.experiencecloud.common.PACKAGE_ID

object NotificationsUtils {

    /**
     * Whether the user has turned on notification access for this app.
     */
    fun isNotificationListenersEnabled(context: Context): Boolean {
        val listeners = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        // The setting is a colon-separated list of flattened component names (package/class). A
        // null setting or no matching entry counts as off.
        return listeners?.split(":")?.any { it.startsWith("$PACKAGE_ID/") } == true
    }

    fun gotoNotificationAccessSetting(context: Context) {
        // NEW_TASK is set because the context passed in may not be an activity.
        context.startActivity(
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
