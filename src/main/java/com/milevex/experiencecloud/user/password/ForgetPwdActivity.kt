/*
 * Runs the first step of password recovery. The user enters a phone number and requests a
 * verification code through MessageCodeViewModel, then submits the code to VerifyCodeViewModel.
 * Text watchers on the two fields decide when the code button and the next-step button are
 * enabled. Each request disables its button until a result arrives. A successful code request
 * starts a countdown that keeps the code button busy. A successful verification passes the phone
 * number to ResetPwdActivity under the "phone" extra and closes this screen.
 */
package com.milevex.experiencecloud.user.password

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Patterns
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
import com.milevex.experiencecloud.common.BLACK_FONT_COLOR
import com.milevex.experiencecloud.common.NORMAL_GREY_COLOR
import com.milevex.experiencecloud.common.afterTextChanged
import com.milevex.experiencecloud.common.showToast
import com.milevex.experiencecloud.common.timer
import com.milevex.experiencecloud.user.GetCodeFrom
import com.milevex.experiencecloud.user.password.ui.VerifyCodeViewModel
import com.milevex.experiencecloud.user.securitycode.MessageCodeViewModel
import com.milevex.experiencecloud.user.securitycode.MessageCodeViewModelFactory

class ForgetPwdActivity : AppCompatActivity() {


    private lateinit var phoneEditText: EditText
    /**
     * Read from the field on each access, so every request and the extra passed on use the current
     * text.
     */
    private val phone: String
        get() = phoneEditText.text.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        supportActionBar?.hide()
        findViewById<ImageButton>(R.id.back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.title_textView).apply {
            text = "忘记密码"
        }

        phoneEditText = findViewById(R.id.phone_number)
        val codeEditText = findViewById<EditText>(R.id.security_code)
        val codeButton = findViewById<Button>(R.id.obtain_security_code)
        val nextStep = findViewById<Button>(R.id.next_step)

        // The code button's enabled state follows the phone field's unless the countdown shows, and
        // its text darkens once the entry passes 10 characters, e.g. an 11-digit number.
        phoneEditText.afterTextChanged {
            codeButton.isEnabled = phoneEditText.isEnabled && codeButton.text.toString() == getString(getCodeTitle)
            codeButton.setTextColor(if (phone.length > 10) selectColor else normalColor)
        }

        // Recomputed only when the code field is edited. For example, phone "13800000000" with
        // code "1234" enables the button, while code "123" or a phone the pattern rejects disables
        // it.
        codeEditText.afterTextChanged {
            nextStep.isEnabled =
                Patterns.PHONE.matcher(phone).matches() &&
                        codeEditText.text.toString().length >= 4
        }

        // The tick callback shows the remaining value with a 秒 suffix and puts the title back when
        // it reaches zero. The finish callback also restores the grey colour, and it is where the
        // button becomes clickable again after a successful request.
        val countDownTimer = timer(
            45, 1,
            {
                if (it == 0) {
                    codeButton.text = resources.getString(getCodeTitle)
                } else {
                    codeButton.text = "$it" + "秒"
                }
            },
            {
                codeButton.setTextColor(normalColor)
                codeButton.text = codeButton.resources.getString(getCodeTitle)
                codeButton.isEnabled = true
            }
        )
        val messageCodeViewModel = ViewModelProvider(this,MessageCodeViewModelFactory()).get(MessageCodeViewModel::class.java)

        // On an error, both observers re-enable the code button, undoing the disable done in the
        // click handler. After a successful request the button stays disabled through the
        // countdown.
        messageCodeViewModel.messageCodeForm.observe(this, Observer {
            it.phoneNumberError?.let {
                showToast(it)
                codeButton.isEnabled = true // 如果失败就启用被禁用的验证码按钮
            }
            if (it.isPhoneNumberValid) {
                codeButton.setTextColor(selectColor)
            }
        })
        messageCodeViewModel.messageCodeResult.observe(this, Observer {
            it.success?.let {
                codeButton.setTextColor(normalColor)
                countDownTimer.start() // 开启倒计时
                showToast(it.hint)
            }
            it.failure?.let {
                codeButton.isEnabled = true // 如果失败就启用被禁用的验证码按钮
                showToast(it)
            }
        })
        // Disabling first blocks repeat taps while the request is pending. Clearing the code field
        // drops any code typed for an earlier request.
        codeButton.setOnClickListener {
            codeButton.isEnabled = false
            codeEditText.text.clear()
            messageCodeViewModel.getMessageCode(phone,GetCodeFrom.ForgetPassword.from)
        }

        val viewModel = ViewModelProvider(this).get(VerifyCodeViewModel::class.java)
        // On success the activity finishes, so going back skips this step. On failure the
        // next-step button, disabled on submit, is enabled again, and a null message falls back to
        // unknown_error.
        viewModel.result.observe(this, Observer {
            if (it.success) {
                val intent = Intent(this,ResetPwdActivity::class.java)
                intent.putExtra("phone", phone)
                startActivity(intent)
                this.finish()
            } else {
                showToast(it.message ?: getString(R.string.unknown_error))
                nextStep.isEnabled = true
            }
        })
        nextStep.setOnClickListener {
            // 提交验证码校验
            nextStep.isEnabled = false
            viewModel.postVerifyCode(phone.trim(), codeEditText.text.toString().trim())
        }

        window.apply {
            // 由窗口绘制状态栏背景并设置状态栏颜色
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@ForgetPwdActivity, R.color.colorPrimary)
        }
    }

    companion object {

        /**
         * These are getters, so each access parses the colour string again.
         */
        val selectColor: Int
            get() = Color.parseColor(BLACK_FONT_COLOR)

        val normalColor: Int
            get() = Color.parseColor(NORMAL_GREY_COLOR)

        val getCodeTitle: Int
            get() = R.string.obtain_security_code
    }
}
