/*
 * Robolectric tests of signing in. They cover name and password, phone number and SMS code, the
 * form state the view model publishes, the local user table, and the phone-number rule. The UI
 * tests build LoginActivity, fill its fields, click and then poll until the activity finishes.
 * They then check which activity was started, what the stub logged and what User now holds.
 * started() drains Robolectric's queue of started intents, so each intent it skips can't be read
 * again.
 */
package com.milevex.experiencecloud

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.milevex.experiencecloud.common.isPhoneNumberValid
import com.milevex.experiencecloud.user.LoginType
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.login.data.LoginDataSource
import com.milevex.experiencecloud.user.login.data.LoginRepository
import com.milevex.experiencecloud.user.login.data.UserDB
import com.milevex.experiencecloud.user.login.ui.login.LoginActivity
import com.milevex.experiencecloud.user.login.ui.login.LoginFormState
import com.milevex.experiencecloud.user.login.ui.login.LoginViewModel
import com.milevex.experiencecloud.user.voiceprint.VoicingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun launch(): LoginActivity {
        // hostGrants runs before the activity is built, so its onCreate already sees that state.
        hostGrants()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<EditText>(id)

    /** The started activities, skipping any other intent (permission requests), until cls comes. */
    private fun Activity.started(cls: Class<*>): Intent? =
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }

    @Test
    fun nameAndPasswordSignInRemembersThePassword() {
        val a = launch()
        val login = a.findViewById<Button>(R.id.login)
        // Login stays disabled until the form is valid; an empty password also puts an error on
        // the password field.
        assertFalse(login.isEnabled)
        a.text(R.id.username).setText("sunqi")
        a.text(R.id.password).setText("")
        assertFalse(login.isEnabled)
        assertEquals(a.getString(R.string.invalid_password), a.text(R.id.password).error)
        a.text(R.id.password).setText("222222")
        // The box is checked before the click, so the relaunch below finds the password saved.
        a.findViewById<CheckBox>(R.id.remember_pwd).isChecked = true
        assertTrue(login.isEnabled)
        val logins = Stub.count("LOGIN sunqi")
        login.performClick()
        waitFor { a.isFinishing }
        // This user has no voiceprint (hasVoice false), and a successful sign-in opens
        // VoicingActivity.
        assertTrue(a.started(VoicingActivity::class.java) != null)
        assertEquals(logins + 1, Stub.count("LOGIN sunqi"))
        assertEquals("孙七", User.name)
        assertEquals("13500135000", User.phone)
        assertFalse(User.hasVoice)
        // The cookie saved from the response must start with SESSION=.
        assertTrue(User.cookie!!.startsWith("SESSION="))

        val again = launch()
        // A new LoginActivity fills in the saved name and password.
        assertEquals("sunqi", again.text(R.id.username).text.toString())
        assertEquals("222222", again.text(R.id.password).text.toString())
    }

    @Test
    fun wrongPasswordToastsThenRightOneOpensMain() {
        val a = launch()
        a.text(R.id.username).setText("zhangsan")
        a.text(R.id.password).setText("000000")
        a.findViewById<Button>(R.id.login).performClick()
        // A wrong password leaves the activity open and no cookie set.
        waitFor { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        assertFalse(a.isFinishing)
        assertTrue(User.cookie == null)

        a.text(R.id.password).setText("123456")
        a.findViewById<Button>(R.id.login).performClick()
        waitFor { a.isFinishing }
        // Right after the failed attempt, the correct password opens MainActivity.
        assertTrue(a.started(MainActivity::class.java) != null)
        assertEquals("zhangsan", User.user_name)
    }

    @Test
    fun phoneAndSmsCodeSignIn() {
        val a = launch()
        // Tab 1 switches the form to phone number and SMS code.
        a.findViewById<TabLayout>(R.id.tabs_layout).getTabAt(1)!!.select()
        val code = a.findViewById<Button>(R.id.obtain_code)
        // Ten digits fail the phone rule, so no code is sent and the button stays enabled.
        a.text(R.id.username).setText("1380013800")
        code.performClick()
        idle()
        assertEquals(a.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast())
        assertTrue(code.isEnabled)

        val phone = "13800138000"
        val sent = Stub.count("SMS $phone ")
        a.text(R.id.username).setText(phone)
        code.performClick()
        waitFor { Stub.count("SMS $phone ") > sent }
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.message_code_has_sent) }
        assertFalse(code.isEnabled)
        // The countdown starts at 45秒 and reads 44秒 after 2 s of idling.
        assertEquals("45秒", code.text.toString())
        idle(2000)
        assertEquals("44秒", code.text.toString())
        idle(44000)
        // After 44 s more the button is enabled again and shows its original text.
        assertTrue(code.isEnabled)
        assertEquals("获取验证码", code.text.toString())

        val logins = Stub.count("LOGIN zhangsan")
        // The code comes from the stub; the login line is logged for zhangsan, which shows the
        // number is matched to that account.
        a.text(R.id.password).setText(Stub.code(phone))
        a.findViewById<Button>(R.id.login).performClick()
        waitFor { a.isFinishing }
        assertTrue(a.started(MainActivity::class.java) != null)
        assertEquals(logins + 1, Stub.count("LOGIN zhangsan"))
        assertEquals(phone, User.phone)
    }

    @Test
    fun formStateFollowsTheTabAndThePassword() {
        val vm = LoginViewModel(LoginRepository(LoginDataSource()))
        // A blank username is rejected in name mode.
        vm.loginUsernameChanged(" ")
        assertEquals(LoginFormState(usernameError = R.string.invalid_username), vm.loginFormState.value)
        vm.loginUsernameChanged("sunqi")
        assertTrue(vm.loginFormState.value!!.isDataValid)
        vm.setLoginType(LoginType.PhoneWithMessageCode)
        // The same name that was valid in name mode fails the phone rule once the login type
        // changes.
        vm.loginUsernameChanged("sunqi")
        assertEquals(LoginFormState(usernameError = R.string.invalid_phone), vm.loginFormState.value)
        vm.loginUsernameChanged("13800138000")
        assertTrue(vm.loginFormState.value!!.isDataValid)
        // login with a blank password publishes a password error in place of the valid state.
        vm.login("13800138000", " ")
        assertEquals(LoginFormState(passwordError = R.string.invalid_password), vm.loginFormState.value)
    }

    @Test
    fun userTableIsCreatedAndTakesRows() {
        val db = UserDB(RuntimeEnvironment.getApplication())
        assertTrue(db.insert("7", "孙七", "13500135000"))
        // A second insert with the same id returns false.
        assertFalse(db.insert("7", "孙七", "13500135000"))
        db.close()
    }

    @Test
    fun phoneNumberRule() {
        // Each valid number has 11 digits and starts with 1 followed by 3, 5 or 9.
        for (ok in listOf("13800138000", "19000000000", "15912345678")) assertTrue(ok, ok.isPhoneNumberValid())
        for (bad in listOf("", "1380013800", "138001380001", "1380013800a", "23800138000",
            "10000000000", "11000000000", "12000000000", "+8613800138"))
            // Empty input, 10 or 12 digits, a letter, a first digit of 2, second digits 0 to 2 and
            // a + prefix are all rejected.
            assertFalse(bad, bad.isPhoneNumberValid())
    }
}
