/*
 * Shows a success dialog from its layout with a caller-given theme and logs when it is dismissed
 * or cancelled; it adds no click handling or callbacks.
 */
package com.milevex.experiencecloud.user.voiceprint.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.DLog

class VerifiedSuccessDialog(context:Context,theme:Int) :
    Dialog(context,theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_verified_success)
    }

    override fun dismiss() {
        super.dismiss()
        DLog.log("VerifiedSuccessDialog 消失了")
    }

    override fun cancel() {
        super.cancel()
        DLog.log("VerifiedSuccessDialog 取消了")
    }
}
