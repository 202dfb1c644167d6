/*
 * Robolectric tests of the password reset flow. In the full test, each activity is built from the
 * intent the previous one started: LoginActivity, then ForgetPwdActivity for the SMS check, then
 * ResetPwdActivity for the new password, then ModifiedPwdActivity. The phone number travels as the
 * phone extra. The second test builds ResetPwdActivity directly through reset() and checks that
 * bad input never reaches the stub. confirm() fills both password fields and clicks confirm.
 */
package com.milevex.experiencecloud

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.user.login.ui.login.LoginActivity
import com.milevex.experiencecloud.user.password.ForgetPwdActivity
import com.milevex.experiencecloud.user.password.ModifiedPwdActivity
import com.milevex.experiencecloud.user.password.ResetPwdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.app.Activity

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    private fun Activity.started(cls: Class<*>): Intent? =
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }

    /**
     * ResetPwdActivity takes the phone number from the phone extra.
     */
    private fun reset(phone: String) = Robolectric.buildActivity(ResetPwdActivity::class.java,
        Intent().putExtra("phone", phone)).setup().get()

    private fun ResetPwdActivity.confirm(password: String, again: String) {
        findViewById<EditText>(R.id.new_password).setText(password)
        findViewById<EditText>(R.id.again_password).setText(again)
        findViewById<Button>(R.id.confirm_button).performClick()
    }

    @Test
    fun forgottenPasswordIsResetThroughAnSmsCode() {
        hostGrants()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.forget_pwd).performClick()
        val forget = Robolectric.buildActivity(ForgetPwdActivity::class.java,
            login.started(ForgetPwdActivity::class.java)).setup().get()

        val phone = "13600136000"
        val sent = Stub.count("SMS $phone ")
        forget.findViewById<EditText>(R.id.phone_number).setText(phone)
        forget.findViewById<Button>(R.id.obtain_security_code).performClick()
        waitFor { Stub.count("SMS $phone ") > sent }
        // The countdown keeps the button off while the number is edited.
        waitFor { forget.findViewById<Button>(R.id.obtain_security_code).text.endsWith("秒") }
        // Setting the number again must not re-enable the button while the countdown runs.
        forget.findViewById<EditText>(R.id.phone_number).setText(phone)
        assertFalse(forget.findViewById<Button>(R.id.obtain_security_code).isEnabled)
        forget.findViewById<EditText>(R.id.security_code).setText(Stub.code(phone))
        forget.findViewById<Button>(R.id.next_step).performClick()
        waitFor { forget.isFinishing }
        // Verifying the code must be the last request the stub logged.
        assertTrue(Stub.lines().last().startsWith("VERIFY $phone"))
        val next = forget.started(ResetPwdActivity::class.java)!!
        // The verified number is passed on to the reset screen.
        assertEquals(phone, next.getStringExtra("phone"))

        val resetActivity = Robolectric.buildActivity(ResetPwdActivity::class.java, next).setup().get()
        resetActivity.confirm("zl7654321", "zl7654321")
        waitFor { resetActivity.isFinishing }
        assertTrue(resetActivity.started(ModifiedPwdActivity::class.java) != null)
        // The new password signs zhaoliu in, so the reset applied to the account behind
        // 13600136000.
        assertTrue(signIn("zhaoliu", "zl7654321") is HttpResult.Success)
        assertEquals(HttpResult.Failure("用户名或密码错误"), signIn("zhaoliu", "111111"))
    }

    @Test
    fun resetRefusesDifferentOrShortPasswords() {
        val a = reset("13600136000")
        val resets = Stub.count("RESET ")
        // Passwords of seven characters that differ: only the match check fails.
        a.confirm("abcdef1", "abcdef2")
        idle()
        assertEquals("两次密码不同", ShadowToast.getTextOfLatestToast())
        // Matching passwords of five characters: only the six-character minimum fails.
        a.confirm("abc12", "abc12")
        idle()
        assertEquals("密码不可少于六位", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<Button>(R.id.confirm_button).isEnabled)
        // Neither refusal sends a reset request, and the button stays enabled for another try.
        assertEquals(resets, Stub.count("RESET "))
    }
}
