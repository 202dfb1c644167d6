/*
 * Validates the login form and passes sign-in to LoginRepository, exposing both outcomes as
 * LiveData. Field checks set loginFormState at once with value. The repository callback uses
 * postValue for loginResult, so it can run on any thread. loginType decides both the username rule
 * and the request tag.
 */
package com.milevex.experiencecloud.user.login.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.isPhoneNumberValid
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.user.LoginType
import com.milevex.experiencecloud.user.login.data.LoginRepository

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    /**
     * Name and password until setLoginType is called; changing the type does not recheck the
     * current form.
     */
    private var loginType = LoginType.UsernameWithPassword

    fun setLoginType(type: LoginType) {
        loginType = type
    }

    fun login(username: String, password: String) {
        // A blank password stops here with only the password error, and no request is sent.
        if (password.isBlank()) {
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
            return
        }
        // tag 1 signs in with name and password, tag 2 with phone and message code
        val tag = if (loginType == LoginType.UsernameWithPassword) 1 else 2
        // Success becomes a result carrying the user, and Failure one carrying the message;
        // exactly one field of LoginResult is set.
        loginRepository.login(tag, username, password) {
            when (it) {
                is HttpResult.Success -> _loginResult.postValue(LoginResult(success = it.data))
                is HttpResult.Failure -> _loginResult.postValue(LoginResult(errorMsg = it.error))
            }
        }
    }

    /**
     * The username is checked first; with a valid one, a blank password is the form's error.
     */
    fun loginPasswordChanged(username: String, password: String) {
        loginUsernameChanged(username)
        // Only a valid-form state is replaced. For example, name "zs" with a blank password ends
        // with the password error, while a blank name keeps its username error whatever the
        // password is.
        if (_loginForm.value?.isDataValid == true && password.isBlank())
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
    }

    fun loginUsernameChanged(username: String) {
        // Name mode accepts any non-blank text; phone mode relies on isPhoneNumberValid.
        val valid = if (loginType == LoginType.UsernameWithPassword) username.isNotBlank()
        else username.isPhoneNumberValid()
        _loginForm.value = when {
            valid -> LoginFormState(isDataValid = true)
            loginType == LoginType.UsernameWithPassword -> LoginFormState(usernameError = R.string.invalid_username)
            else -> LoginFormState(usernameError = R.string.invalid_phone)
        }
    }
}
