/*
 * Uploads a local recording file to an Alibaba Cloud OSS bucket and then registers the stored
 * object with the app's server. appContext must be set first, and prepare must succeed before
 * upload: it fetches STS credentials and builds the shared ossClient. upload puts the file, waits
 * for the SDK task, and on success hands off to syncToServer. syncToServer reads the recording's
 * row from RecordingDB and sends its metadata by HTTP GET. Results reach the caller only through
 * the success and failure lambdas passed along this chain.
 */
package com.milevex.experiencecloud.upload

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.github.kittinunf.fuel.httpGet
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.isOnline
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.UploadFileUrl
import com.milevex.experiencecloud.http.data.setUpMobileUploadFuelManager
import com.milevex.experiencecloud.http.data.validateResult
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.user.data.User
import java.io.File

object Uploader {

    lateinit var appContext: Context

    /**
     * The JVM property experiencecloud.server points uploads at another object store, as for
     * baseUrl in Http.kt.
     */
    private val endpoint = System.getProperty("experiencecloud.server") ?: "$URL_SCHEME://$URL_HOST"
    /**
     * Chosen once, when the object is first initialised. Both the put request and assembleOssUrl
     * read it, so the URL sent to the server names the same bucket the file went to.
     */
    private val bucketName = if (isOnline()) "tiyanyun" else "testcblike"

    /**
     * Assigned only in config. Calling upload before a successful prepare throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ossClient: OSSClient


    /**
     * A successful result that carries no oss info still ends in failure, with a fixed message. A
     * failure whose message reports a hostname lookup error is replaced by a network-check
     * message.
     */
    fun prepare(success: () -> Unit, failure: (String?) -> Unit) {
        TokenViewModel().getOSSInfo({ r ->
            if (r.success) {
                r.oss?.let {
                    config(it)
                    success()
                } ?: failure("无效的 oss")
            } else {
                // A failed result without a message is passed on as null, so the caller shows its
                // default text.
                r.message.orEmpty().let {
                    when {
                        it.contains("No address associated with hostname") -> failure("上传失败，请检查网络状况")
                        else -> failure(r.message)
                    }
                }
            }
        })
    }

    /**
     * Each call replaces the client with one built from the new STS triple, so calling prepare
     * again refreshes the credentials. The client uses 20-second connection and socket timeouts,
     * at most two concurrent requests and up to five retries.
     */
    private fun config(oss: OSSInfo) {
        val token = oss.accessKeyId
        val key = oss.accessKeySecret
        val stsToken = oss.securityToken

        val credentialProvider = OSSStsTokenCredentialProvider(token, key, stsToken)
        val conf = ClientConfiguration().apply {
            connectionTimeout = 20 * 1000
            socketTimeout = 20 * 1000
            maxConcurrentRequest = 2
            maxErrorRetry = 5
        }

        ossClient = OSSClient(appContext, endpoint, credentialProvider, conf)
    }

    /**
     * waitUntilFinished blocks the calling thread until the SDK task has finished.
     */
    fun upload(absPath: String, success: () -> Unit, failure: (String?) -> Unit) {
        OSSLog.enableLog()

        val objectKey = getObjectKey(absPath)
        val put = PutObjectRequest(bucketName, objectKey, absPath).apply {
            //oss校验 配置为是
            setCRC64(OSSRequest.CRC64Config.YES)
            // cs and ts are only logged, and no progress reaches the caller.
            progressCallback = OSSProgressCallback { req, cs, ts ->
                DLog.log("req: ${req.uploadFilePath}, cs: $cs, ts: $ts")
            }
        }

        ossClient
            .asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    DLog.log("PutObject: UploadSuccess =============")
                    DLog.log("Etag: ${result?.eTag}")
                    DLog.log("requestId: ${result?.requestId}")

                    // A finished put is not yet reported as success. The caller's success runs
                    // only after the server accepts the metadata.
                    syncToServer(absPath, success, failure)
                }

                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    OSSLog.logDebug("Upload failure")
                    // 请求异常。
                    failure(null)
                    clientException?.printStackTrace()
                    serviceException?.also {
                        DLog.log("ErrorCode: ${it.errorCode}")
                        DLog.log("RequestId: ${it.requestId}")
                        DLog.log("HostId: ${it.hostId}")
                        DLog.log("RawMessage: ${it.rawMessage}")
                    }
                }
            })
            .waitUntilFinished()
    }

    private fun syncToServer(absPath: String, success: () -> Unit, failure: (String?) -> Unit) {
        val uid = User.userId
        val record = RecordingDB(appContext, uid).loadRecordingWithPath(absPath)
        if (record != null) {
            val file = File(absPath)
            val name = record.name
            // A recording without a customer or link sends empty strings for them.
            val customer = record.customer ?: ""
            val link = record.link ?: ""
            val size = file.length().toString()

            val params = mutableListOf(
                "path" to assembleOssUrl(absPath),
                "name" to name,
                "file_size" to size,
                "file_type" to "3"
            )

            // The customer and link parameters are added only when User.uploadType is "1".
            if (User.uploadType == "1") {
                params.add("customer" to customer)
                params.add("link" to link)
            }

            setUpMobileUploadFuelManager()
            // The request is sent asynchronously, so the log lines below run before any reply
            // arrives.
            val req = UploadFileUrl.httpGet(params)
                .responseObject(HttpResponse.Deserializer()) { _, _, rst ->
                    val (r, e) = rst
                    // If a body was parsed, validateResult decides the outcome. Otherwise failure
                    // is posted to the main looper with the transport error's message, or
                    // HTTP_SERVER_ERROR when there is none. Only this branch switches threads.
                    r?.also {
                        val result = validateResult(it, e)
                        if (result.success) {
                            success()
                        } else {
                            failure(result.message)
                        }
                    } ?: run {
                        // The caller shows the message, as for any other failure.
                        Handler(Looper.getMainLooper()).post {
                            val msg = e?.message ?: HTTP_SERVER_ERROR
                            failure(msg)
                        }
                    }
                }
            DLog.log("********************** ${req.parameters}  ++++++++++++++++++")
            DLog.log("********************** ${req.headers}  ++++++++++++++++++")
        } else {
            failure("数据库不存在当前数据")
        }
    }

    /**
     * The key is built from the last path segment, whose first eight characters become a folder.
     * For example, "x/12345678_a.m4a" gives
     * "tiyanyun_web/data/12345678/app/<userId>/12345678_a.m4a". A file name shorter than eight
     * characters makes substring throw.
     */
    private fun getObjectKey(absPath: String): String {
        val array = absPath.split("/")
        val name = array.last()
        val dateStr = name.substring(0, 8)
        val str = "/data/$dateStr/app"
        return "tiyanyun_web$str/${User.userId}/$name"
    }

    private fun assembleOssUrl(absPath: String): String {
        return "$URL_SCHEME://$bucketName.$URL_HOST/${getObjectKey(absPath)}"
    }

    /**
     * Shared by the default endpoint and assembleOssUrl.
     */
    private const val URL_SCHEME = "https"
    private const val URL_HOST = "oss-cn-zhangjiakou.aliyuncs.com"

}
