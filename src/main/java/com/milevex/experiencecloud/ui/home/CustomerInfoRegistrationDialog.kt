/*
 * A dialog that collects a customer name and a link and hands them to the confirm callback only
 * when both are non-blank. A blank field gets an error on its layout, and typing non-blank text
 * clears that error. Cancel calls its callback without any checks. The fields are bound in
 * onCreate and cleared in dismiss, so dismiss needs onCreate to have run first.
 */
package com.milevex.experiencecloud.ui.home

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.afterTextChanged

class CustomerInfoRegistrationDialog(
    context: Context,
    themeResId: Int,
    private val cancelListener: PressCancelListener,
    private val confirmListener: PressConfirmListener
) :
    Dialog(context, themeResId) {

    interface PressCancelListener {
        fun cancel()
    }

    interface PressConfirmListener {
        fun confirm(customer: String, link: String)
    }

    private lateinit var name: TextInputEditText
    private lateinit var link: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_customer_info_register)
        val nameLayout = findViewById<TextInputLayout>(R.id.name)
        name = findViewById(R.id.name_content)
        val linkLayout = findViewById<TextInputLayout>(R.id.link)
        link = findViewById(R.id.link_content)
        val cancel = findViewById<Button>(R.id.cancel)
        val confirm = findViewById<Button>(R.id.confirm)
        // Only non-blank text clears the error, so typing spaces keeps an existing error.
        name.afterTextChanged {
            if (it.trim().isNotEmpty()) {
                nameLayout.error = null
            }
        }
        link.afterTextChanged {
            if (it.trim().isNotEmpty()) {
                linkLayout.error = null
            }
        }
        cancel.setOnClickListener { cancelListener.cancel() }
        confirm.setOnClickListener {
            val customerName = name.text.toString()
            // The name is checked first, so if both fields are blank only the name error shows
            // until the name is filled.
            if (customerName.trim().isEmpty()) {
                nameLayout.error = context.resources.getString(R.string.name_error_hint)
                return@setOnClickListener
            }
            val customerLink = link.text.toString()
            if (customerLink.trim().isEmpty()) {
                linkLayout.error = context.resources.getString(R.string.link_error_hint)
                return@setOnClickListener
            }
            // The values are passed untrimmed, so spaces around them reach the listener.
            confirmListener.confirm(name.text.toString(), link.text.toString())
        }
    }

    override fun dismiss() {
        super.dismiss()
        // The cast picks the CharSequence overload of setText, so reopening this same dialog
        // starts with empty fields.
        name.setText(null as CharSequence?)
        link.setText(null as CharSequence?)
    }
}
