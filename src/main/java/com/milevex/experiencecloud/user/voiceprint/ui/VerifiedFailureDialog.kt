/*
 * Shows a failure dialog whose button disables itself on click and then runs the pressed callback.
 * setButtonState lets the caller enable it again, and dismiss and cancel add logging.
 */
package com.milevex.experiencecloud.user.voiceprint.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.DLog

class VerifiedFailureDialog(
    context:Context,theme:Int,private val pressed: () -> Unit
    )
    : Dialog(context,theme) {
    private lateinit var button: Button

    /**
     * Works only after onCreate has assigned button; an earlier call throws because the lateinit
     * field is still unset.
     */
    fun setButtonState(enabled:Boolean) {
        button.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_verified_failure)
        button = findViewById<Button>(R.id.button).apply {
            setOnClickListener {
                // Disabling the button before pressed() blocks repeat taps until
                // setButtonState(true) is called.
                isEnabled = false
                pressed()
            }
        }
        DLog.log("VerifiedFailureDialog 创建了")
    }

    override fun dismiss() {
        super.dismiss()
        DLog.log("VerifiedFailureDialog 消失了")
    }

    override fun cancel() {
        super.cancel()
        DLog.log("VerifiedFailureDialog 取消了")
    }
}
