/*
 * Runs a login screen that offers two modes: username with password, or phone with message code.
 * It passes what the user types to LoginViewModel and reacts to that view model's form-state and
 * result LiveData. On success it can store the username and a Keystore-encrypted password, then
 * opens MainActivity or VoicingActivity depending on User.hasVoice. Switching tabs changes the
 * login type and puts the stored credentials back into the fields or clears them. A second view
 * model requests message codes, and a countdown timer re-enables the request button when it
 * finishes. At startup the saved credentials are decrypted with the same key alias and placed in
 * the fields.
 */
package com.milevex.experiencecloud.user.login.ui.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView
import com.milevex.experiencecloud.MainActivity
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.afterTextChanged
import com.milevex.experiencecloud.common.checkPermission
import com.milevex.experiencecloud.common.isNetworkAvailable
import com.milevex.experiencecloud.common.loadStrings
import com.milevex.experiencecloud.common.onTabSelected
import com.milevex.experiencecloud.common.remove
import com.milevex.experiencecloud.common.showToast
import com.milevex.experiencecloud.common.storeStrings
import com.milevex.experiencecloud.common.timer
import com.milevex.experiencecloud.common.KeyStoreUtil
import com.milevex.experiencecloud.user.GetCodeFrom
import com.milevex.experiencecloud.user.LoginType
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.password.ForgetPwdActivity
import com.milevex.experiencecloud.user.securitycode.MessageCodeViewModel
import com.milevex.experiencecloud.user.securitycode.MessageCodeViewModelFactory
import com.milevex.experiencecloud.user.voiceprint.VoicingActivity
import com.milevex.experiencecloud.version.PrivacyShow
import com.milevex.experiencecloud.version.VersionUpdate

class LoginActivity : AppCompatActivity() {

    private lateinit var loginViewModel: LoginViewModel

    private lateinit var rememberCheckBox: MaterialCheckBox
    /**
     * Follows the selected tab and is read by loginSuccess, so credentials are remembered only
     * after a username/password login.
     */
    private var loginType: LoginType = LoginType.UsernameWithPassword
    /**
     * Filled in onCreate from retrieveUserInfo, after which both are non-null and may be empty.
     * They let tab 0 refill the fields after the code tab has cleared them.
     */
    private var storedUsername: String? = null
    private var storedPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the activity is not the root of its task, it finishes and returns before any
        // layout, view model or listener is set up.
        if (!isTaskRoot) {
            finish()
            return
        }

        setContentView(R.layout.activity_login)
        supportActionBar?.hide()

        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val login = findViewById<Button>(R.id.login)
        val loading = findViewById<ProgressBar>(R.id.loading)
        val passCodeIv = findViewById<ImageView>(R.id.pass_code_icon)
        val obtainCodeBtn = findViewById<Button>(R.id.obtain_code)
        rememberCheckBox = findViewById(R.id.remember_pwd)

        loginViewModel = ViewModelProvider(this, LoginViewModelFactory())
            .get(LoginViewModel::class.java)

        loginViewModel.loginFormState.observe(this) {
            val loginState = it ?: return@observe

            // disable login button unless both username / password is valid
            login.isEnabled = loginState.isDataValid

            // An invalid form hides the spinner, so a login that was started and then edited into
            // an invalid state does not keep showing progress.
            if (!loginState.isDataValid) loading.visibility = View.INVISIBLE
            if (loginState.usernameError != null) {
                username.error = getString(loginState.usernameError)
            }
            if (loginState.passwordError != null) {
                password.error = getString(loginState.passwordError)
            }
        }

        loginViewModel.loginResult.observe(this) {
            val loginResult = it ?: return@observe

            // The error toast and the hidden spinner apply to both outcomes; only a non-null
            // success continues to navigation.
            loginResult.errorMsg?.let { errorMsg -> showToast(errorMsg) }

            loading.visibility = View.GONE

            // The credentials saved here are read from the fields when the result arrives, not
            // when the request was sent.
            if (loginResult.success != null) {
                // save or clear the remembered credentials
                loginSuccess(username.text.toString(), password.text.toString())
                // Complete and destroy login activity once successful
                val intent = if (User.hasVoice) {
                    Intent(this@LoginActivity, MainActivity::class.java)
                } else {
                    Intent(this, VoicingActivity::class.java)
                }
                startActivity(intent)
                finish()
            }
        }

        username.afterTextChanged {
            loginViewModel.loginUsernameChanged(username.text.toString())
        }

        password.afterTextChanged {
            // Password validation receives the current username as well, so the view model can
            // check both fields together.
            loginViewModel.loginPasswordChanged(username.text.toString(), password.text.toString())
        }

        // The keyboard's Done action logs in without the network check that the button does.
        // Returning false leaves the action unconsumed, so default IME handling still runs.
        password.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    loading.visibility = View.VISIBLE
                    loginViewModel.login(
                        username.text.toString(),
                        password.text.toString()
                    )
                }
            }
            false
        }

        login.setOnClickListener {
            // With no network the request is never sent and the spinner stays in its current
            // state.
            if (isNetworkAvailable(this)) {
                loading.visibility = View.VISIBLE
                loginViewModel.login(username.text.toString(), password.text.toString())
            } else {
                Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show()
            }
        }

        val loginTabs = findViewById<TabLayout>(R.id.tabs_layout)
        // Tab index 0 means username/password; any other index is treated as the message-code
        // mode.
        loginTabs.onTabSelected {
            // Set icon and button visibility
            passCodeIv.setImageResource(if (it == 0) PASSWORD_ICON else CODE_ICON)
            obtainCodeBtn.visibility = if (it == 0) View.INVISIBLE else View.VISIBLE

            loginType =
                if (it == 0) LoginType.UsernameWithPassword else LoginType.PhoneWithMessageCode
            loginViewModel.setLoginType(loginType)

            if (it == 0) {
                // The char-array setText copies the stored value, and setSelection puts the cursor
                // at its end. For "alice" both lengths are 5.
                username.setText(storedUsername?.toCharArray(), 0, storedUsername?.length ?: 0)
                password.setText(storedPassword?.toCharArray(), 0, storedPassword?.length ?: 0)
                username.setSelection(storedUsername?.length ?: 0)
                password.setSelection(storedPassword?.length ?: 0)
            } else {
                // The code mode always starts with empty fields, so a remembered password is never
                // shown there.
                username.setText(null)
                password.setText(null)
            }
        }

        // Obtain code
        val codeTimer = timer(
            45L,
            1L,
            onTick = {
                obtainCodeBtn.text = "$it".plus("秒")
            },
            finish = {
                obtainCodeBtn.isEnabled = true
                obtainCodeBtn.text = getString(R.string.obtain_security_code)
            }
        )
        // Kept separate from loginViewModel. Its form observer starts codeTimer, whose finish
        // callback restores the button text and enables the button.
        val msgCodeViewModel = ViewModelProvider(
            this,
            MessageCodeViewModelFactory()
        ).get(MessageCodeViewModel::class.java)
        msgCodeViewModel.messageCodeForm.observe(this) { form ->
            form.phoneNumberError?.let { showToast(it).also { obtainCodeBtn.isEnabled = true } }
            if (form.isPhoneNumberValid)
                codeTimer.start()
        }
        msgCodeViewModel.messageCodeResult.observe(this) { result ->
            result.success?.hint?.let { showToast(it) }
            result.failure?.let { showToast(it) }
        }
        obtainCodeBtn.setOnClickListener {
            // Disabled first so that repeated taps cannot send more code requests; it is enabled
            // again by a validation error or by the end of the timer.
            obtainCodeBtn.isEnabled = false
            // In code mode the username field holds the phone number.
            msgCodeViewModel.getMessageCode(username.text.toString(), GetCodeFrom.Login.from)
        }

        // Forget password
        findViewById<MaterialTextView>(R.id.forget_pwd)
            .setOnClickListener {
                val intent = Intent(this, ForgetPwdActivity::class.java)
                startActivity(intent)
            }
        // Retrieve saved user information
        retrieveUserInfo().apply {
            // Copied into the fields before the tab listener can run, so tab 0 can restore them
            // later.
            storedUsername = this.username
            storedPassword = this.password
            this.username.toCharArray().also { username.setText(it, 0, it.size) }
            this.password.toCharArray().also { password.setText(it, 0, it.size) }
        }

        // Privacy and version checks run on every creation that passed the task-root check.
        PrivacyShow().checkPrivacy(this)
        VersionUpdate().doNewVersionUpdate(this)

        window.run {
            // The status bar colour is only drawn when the window draws its system bar
            // backgrounds, so this flag is added before the colour is set.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@LoginActivity, R.color.colorPrimary)
        }
    }

    /**
     * When the user does not ask to remember, or logs in with a message code, only IV and
     * ENCRYPTED are removed. USERNAME stays, so the next launch restores the name with an empty
     * password.
     */
    private fun loginSuccess(username: String, password: String) {
        if (loginType == LoginType.UsernameWithPassword && rememberCheckBox.isChecked) {
            // encrypt returns the Base64 IV first and the Base64 ciphertext second; the pair is
            // stored under IV and ENCRYPTED.
            val passwordCipherInfo = password.let(this::encrypt)
            storeStrings(
                USER_INFORMATION,
                listOf(
                    IV to passwordCipherInfo.first,
                    ENCRYPTED to passwordCipherInfo.second,
                    USERNAME to username
                )
            )
        } else {
            remove(USER_INFORMATION, listOf(IV, ENCRYPTED))
        }
    }

    /**
     * The secret key is created on first use under CIPHER_ALIAS and reused afterwards.
     * KeyStoreUtil returns a map keyed by IV and ENCRYPTED; a missing entry becomes an empty byte
     * array before Base64 encoding.
     */
    private fun encrypt(input: String): Pair<String, String> {
        val keyStoreUtil = KeyStoreUtil.get()

        if (!keyStoreUtil.containsAlias(CIPHER_ALIAS))
            keyStoreUtil.generateSecretKey(CIPHER_ALIAS)
        val encrypted = keyStoreUtil.encrypt(input.toByteArray(), CIPHER_ALIAS)
        // Keep the 'iv' in sharedpreferences for decryption
        val iv = encrypted[IV] ?: "".toByteArray()
        val encodedIV = keyStoreUtil.encodeBytesToStringUseBase64(iv)
        val encryptedByteArray = encrypted[ENCRYPTED] ?: "".toByteArray()
        val encodedPassword = keyStoreUtil.encodeBytesToStringUseBase64(encryptedByteArray)

        return encodedIV to encodedPassword
    }

    /**
     * loadStrings values are destructured in the order requested: iv, password, username.
     * Decryption runs only when both the IV and the ciphertext are non-blank. A null decrypt
     * result gives LoginInfo(username, ""). Example: after a login without "remember", IV and
     * ENCRYPTED are gone, so the result is LoginInfo(savedName, "").
     */
    private fun retrieveUserInfo(): LoginInfo {
        return loadStrings(USER_INFORMATION, listOf(IV, ENCRYPTED, USERNAME))
            .let { (iv, password, username) ->
                if (iv.isNotBlank() && password.isNotBlank()) {
                    decrypt(iv, password)
                } else {
                    null
                }?.let {
                    LoginInfo(username, String(it))
                } ?: LoginInfo(username, "")
            }
    }

    /**
     * When the key alias no longer exists, this returns null instead of trying to decrypt, and
     * retrieveUserInfo falls back to an empty password. The map uses the same IV and ENCRYPTED
     * keys that encrypt read from KeyStoreUtil.
     */
    private fun decrypt(iv: String, password: String): ByteArray? {
        val keyStoreUtil = KeyStoreUtil.get()
        if (!keyStoreUtil.containsAlias(CIPHER_ALIAS))
            return null
        val ivByteArray = keyStoreUtil.decodeStringToBytesUseBase64(iv)
        val passwordByteArray = keyStoreUtil.decodeStringToBytesUseBase64(password)
        return hashMapOf(IV to ivByteArray, ENCRYPTED to passwordByteArray)
            .let { keyStoreUtil.decrypt(it, CIPHER_ALIAS) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the system permission dialog.
        checkPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        DLog.log("Destroyed LoginActivity")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. A grant runs checkPermission again; a denial stops the
        // chain until the next onResume.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermission()
        }
    }

    /**
     * Holds the decrypted plaintext password, or an empty string when none could be restored.
     */
    data class LoginInfo(
        val username: String,
        val password: String
    )

    companion object {
        /**
         * IV, ENCRYPTED and USERNAME are keys inside the USER_INFORMATION store. IV and ENCRYPTED
         * also key the maps exchanged with KeyStoreUtil.
         */
        const val USER_INFORMATION = "com.milevex.experienceclouduser.account.information"
        const val USERNAME = "username"
        const val IV = "iv"
        const val ENCRYPTED = "encrypted"
        const val CIPHER_ALIAS =
            "com.milevex.experienceclouduser.password.cipher.alias"
        val PASSWORD_ICON = R.drawable.login_password_icon
        val CODE_ICON = R.drawable.login_message_code
    }
}
