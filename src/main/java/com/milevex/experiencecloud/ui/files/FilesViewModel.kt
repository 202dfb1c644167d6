/*
 * Holds the recordings list for FilesFragment and exposes it read-only as files. loadRecordings
 * fills it from the database for User.userId.
 */
package com.milevex.experiencecloud.ui.files

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.milevex.experiencecloud.audio.loadRecordsFromDB
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.ui.files.ui.FileAdapter
import com.milevex.experiencecloud.user.data.User

class FilesViewModel : ViewModel() {
    private val _files = MutableLiveData<ArrayList<FileAdapter.DataItem>>()
    val files: LiveData<ArrayList<FileAdapter.DataItem>> = _files

    fun loadRecordings(context: Context) {
        val userId: String = User.userId
        DLog.log(javaClass)
        context.loadRecordsFromDB(userId) {
            // postValue lets the callback run on any thread, and the latest value reaches
            // observers on the main thread.
            _files.postValue(it)
        }
    }
}
