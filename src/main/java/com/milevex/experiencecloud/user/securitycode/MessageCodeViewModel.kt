/*
 * Validates a phone number and, only if it passes, asks MessageCodeDataSource to send a message
 * code, reporting through two LiveData streams. messageCodeForm holds the phone check and is set
 * synchronously with value, so getMessageCode must run on the main thread. messageCodeResult gets
 * a SecurityCodeResult from the data source callback through postValue.
 */
package com.milevex.experiencecloud.user.securitycode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.isPhoneNumberValid
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.user.securitycode.data.MessageCodeDataSource

class MessageCodeViewModel(private val dataSource: MessageCodeDataSource) : ViewModel() {

    private val _messageCodeForm = MutableLiveData<MessageCodeFormState>()
    val messageCodeForm: LiveData<MessageCodeFormState> = _messageCodeForm

    private val _messageCodeResult = MutableLiveData<SecurityCodeResult>()
    val messageCodeResult: LiveData<SecurityCodeResult> = _messageCodeResult

    fun getMessageCode(phone: String, from: String) {
        if (!phone.isPhoneNumberValid()) {
            // An invalid phone sets only the error string resource and sends no request, so
            // messageCodeResult is left unchanged.
            _messageCodeForm.value = MessageCodeFormState(R.string.invalid_phone)
        } else {
            _messageCodeForm.value = MessageCodeFormState(isPhoneNumberValid = true)
            dataSource.getCode(phone, from) {
                // On Success the result carries only the message_code_has_sent hint, with no
                // server data, and on Failure the error string is passed through. A result that is
                // neither Success nor Failure posts nothing.
                if (it is HttpResult.Success) {
                    _messageCodeResult.postValue(
                        SecurityCodeResult(
                            success = MessageCodeSuccessView(
                                hint = R.string.message_code_has_sent
                            )
                        )
                    )
                } else if (it is HttpResult.Failure) {
                    _messageCodeResult.postValue(
                        SecurityCodeResult(failure = it.error)
                    )
                }
            }
        }
    }

}
