/*
 * Uploads a recorded voice file as a multipart request to UploadVoiceUrl and posts each outcome to
 * uploadResult as a VoiceUploadResult for observers. The tag parameter says whether this is the
 * last voice. A parsed body goes through validateResult; otherwise the result carries the error's
 * message or HTTP_SERVER_ERROR.
 */
package com.milevex.experiencecloud.user.voiceprint.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.httpUpload
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.UploadVoiceUrl
import com.milevex.experiencecloud.http.data.setUpVoiceUploadFuelManager
import com.milevex.experiencecloud.http.data.validateResult
import java.io.File

class VoiceViewModel:ViewModel() {
    var uploadedVoiceTimes = 0

    private val _uploadResult = MutableLiveData<VoiceUploadResult>()
    val uploadResult: LiveData<VoiceUploadResult> = _uploadResult

    fun uploadVoice(voiceName :String,isLastVoice:Boolean) {
        setUpVoiceUploadFuelManager()
        val voice = File(voiceName)
        val params = listOf(
            "tag" to isLastVoice.toString()
        )
        UploadVoiceUrl.httpUpload(params)
            .add {
                FileDataPart(voice,"file")
            }.responseObject(HttpResponse.Deserializer()){ _, _, result ->
                result.component1()?.let {
                    val rst = validateResult(it, result.component2())
                    // postValue delivers the result from whatever thread runs the callback; on
                    // success, rst.message still lands in the error field.
                    _uploadResult.postValue(VoiceUploadResult(rst.success,rst.message))
                }?:let {
                    _uploadResult.postValue(VoiceUploadResult(false,result.component2()?.message ?:HTTP_SERVER_ERROR))
                }
            }
    }



}
