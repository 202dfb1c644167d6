package com.milevex.experiencecloud.version

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.github.kittinunf.fuel.httpGet
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.user.Constant

/**
 * Asks the server for the newest version and offers the download when it is newer than this one.
 */
class VersionUpdate {

    fun doNewVersionUpdate(activity: Activity) {
        // Fuel sends the request off the main thread and answers on it.
        Constant.updateAppUrl.httpGet().responseObject(HttpResponse.Deserializer()) { _, _, result ->
            val data = result.component1()?.data as? Map<*, *> ?: return@responseObject
            val newest = data["version_code"]?.toString()?.toIntOrNull() ?: return@responseObject
            if (newest <= Constant.versionCode.toInt() || activity.isFinishing) return@responseObject
            Constant.version = data["version_name"]?.toString() ?: Constant.version
            Constant.updateContent = data["content"]?.toString() ?: ""
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_title) + " " + Constant.version)
                .setMessage(Constant.updateContent)
                .setPositiveButton(R.string.update_confirm) { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constant.downloadApkUrl)))
                }
                .setNegativeButton(R.string.update_cancel, null)
                .show()
        }
    }
}
