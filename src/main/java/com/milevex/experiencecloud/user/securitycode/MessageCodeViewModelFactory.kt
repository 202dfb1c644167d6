/*
 * Builds a MessageCodeViewModel with a new MessageCodeDataSource for ViewModelProvider, and throws
 * IllegalArgumentException for any other class that is requested.
 */
package com.milevex.experiencecloud.user.securitycode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.milevex.experiencecloud.user.securitycode.data.MessageCodeDataSource

class MessageCodeViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of MessageCodeViewModel, which is what makes
        // the unchecked cast to T hold.
        if (modelClass.isAssignableFrom(MessageCodeViewModel::class.java)) {
            return MessageCodeViewModel(
                dataSource = MessageCodeDataSource()
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
