/*
 * Shows a consent dialog that cannot be cancelled, unless the agreed flag is already stored under
 * SP_NAME. The message ends with two clickable agreement titles. Tapping one puts its asset URL
 * into Constant.openUrl and opens PrivacyActivity above the dialog. Agreeing stores the flag, so
 * later launches return at once. Disagreeing finishes the activity without storing anything, so
 * the dialog comes back next time.
 */
package com.milevex.experiencecloud.version

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.loadBoolValue
import com.milevex.experiencecloud.common.storeBoolValue
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.privacy.PrivacyActivity

/**
 * Asks for consent to the agreements on the first launch; declining closes the app.
 */
class PrivacyShow {

    fun checkPrivacy(activity: Activity) {
        if (activity.loadBoolValue(SP_NAME, AGREED)) return
        val message = SpannableStringBuilder(activity.getString(R.string.privacy_message))
            .appendLink(activity, "《服务协议》", USER_AGREEMENT_URL)
            .append("、")
            .appendLink(activity, "《隐私政策》", PRIVACY_POLICY_URL)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree) { _, _ ->
                activity.storeBoolValue(SP_NAME, AGREED, true)
            }
            .setNegativeButton(R.string.privacy_disagree) { _, _ -> activity.finish() }
            .show()
        // Without LinkMovementMethod the spans are drawn but taps do nothing. The message view can
        // only be found after show().
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Returns the builder so the appends chain. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
     * later, such as the separator, out of the link.
     */
    private fun SpannableStringBuilder.appendLink(activity: Activity, text: String, url: String) =
        append(text, object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Set before the start, because PrivacyActivity reads it in onCreate.
                Constant.openUrl = url
                activity.startActivity(Intent(activity, PrivacyActivity::class.java))
            }
        }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    companion object {
        const val SP_NAME = "com.milevex.experiencecloud.privacy"
        const val AGREED = "agreed"
        const val USER_AGREEMENT_URL = "file:///android_asset/user_agreement.html"
        const val PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html"
    }
}
