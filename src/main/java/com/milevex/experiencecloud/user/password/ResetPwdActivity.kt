/*
 * Final step of password recovery. It takes the phone number that ForgetPwdActivity passes in the
 * "phone" extra and sends it, with the new password and its repetition, to ResetPwdViewModel. It
 * then reacts to the result LiveData. Success opens ModifiedPwdActivity and finishes this screen;
 * failure re-enables the confirm button and shows the returned message.
 */
package com.milevex.experiencecloud.user.password

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.showToast
import com.milevex.experiencecloud.user.password.ui.ResetPwdViewModel

class ResetPwdActivity : AppCompatActivity() {
    private lateinit var viewModel: ResetPwdViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        supportActionBar?.hide();
        findViewById<ImageButton>(R.id.back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.title_textView).apply {
            text = "重置密码"
        }

        val password = findViewById<EditText>(R.id.new_password)
        val again = findViewById<EditText>(R.id.again_password)
        val confirm = findViewById<Button>(R.id.confirm_button)

        // The listener uses viewModel, which is assigned a few lines later. Clicks can only arrive
        // after onCreate returns, and by then the lateinit field is set.
        confirm.setOnClickListener {
            confirm.isEnabled = false
            // Without the extra, no request is sent and only the toast appears.
            intent.getStringExtra("phone")?.apply {
                viewModel.resetPassword(this, password.text.toString(), again.text.toString())
            } ?: showToast("手机号为空")
        }

        viewModel = ViewModelProvider(this).get(ResetPwdViewModel::class.java)
        viewModel.result.observe(this, Observer {
            if (it.success) {
                startActivity(Intent(this,ModifiedPwdActivity::class.java))
                finish()
            } else {
                confirm.isEnabled = true
                // A null message re-enables the button without showing a toast.
                it.message?.apply {
                    this@ResetPwdActivity.showToast(this)
                }
            }
        })

        window.apply {
            // 由窗口绘制状态栏背景并设置状态栏颜色
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@ResetPwdActivity, R.color.colorPrimary)
        }
    }
}
