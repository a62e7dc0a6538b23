package uts.sdk.modules.ossNativeUpload

import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

internal class AndroidOssUploadPerformer : UploadPerformer {
    private class AndroidOssUploadHandle(
        private val cancelAction: () -> Unit,
    ) : CancelableUploadHandle {
        override fun cancel() {
            cancelAction()
        }
    }

    override fun start(
        input: UploadExecutionInput,
        callback: UploadExecutionCallback,
    ): CancelableUploadHandle {
        val appContext = getAndroidContext().applicationContext
        val client = OSSClient(
            appContext,
            normalizeEndpoint(input.credential.endPoint),
            OSSStsTokenCredentialProvider(
                input.credential.accessKeyId,
                input.credential.accessKeySecret,
                input.credential.securityToken,
            ),
            ClientConfiguration().apply {
                connectionTimeout = 15000
                socketTimeout = 15000
                maxConcurrentRequest = 5
                maxErrorRetry = 2
            },
        )
        return when (input.uploadMode) {
            UploadModes.PUT_OBJECT -> startSimpleUpload(client, input, callback)
            UploadModes.MULTIPART -> startMultipartUpload(client, input, callback)
            else -> throw IllegalArgumentException("unsupported uploadMode: ${input.uploadMode}")
        }
    }

    private fun startSimpleUpload(
        client: OSSClient,
        input: UploadExecutionInput,
        callback: UploadExecutionCallback,
    ): CancelableUploadHandle {
        val request = buildPutObjectRequest(
            input.credential.bucket,
            input.objectKey,
            input.uploadSource,
            buildObjectMetadata(input),
        )
        applyCallbackConfig(request, input.callback)
        request.setProgressCallback { _, currentSize, totalSize ->
            if (totalSize > 0) {
                callback.onProgress(currentSize.toDouble() / totalSize.toDouble())
            }
        }

        val task = client.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(putRequest: PutObjectRequest, result: PutObjectResult) {
                callback.onSuccess(resolveSuccessUrl(input.credential, input.objectKey))
            }

            override fun onFailure(
                putRequest: PutObjectRequest,
                clientException: ClientException?,
                serviceException: ServiceException?,
            ) {
                callback.onError(UploadNativeErrorCodes.UPLOAD_FAILED, buildUploadFailureMessage(clientException, serviceException))
            }
        })
        return AndroidOssUploadHandle { task.cancel() }
    }

    private fun startMultipartUpload(
        client: OSSClient,
        input: UploadExecutionInput,
        callback: UploadExecutionCallback,
    ): CancelableUploadHandle {
        val request = buildMultipartUploadRequest(
            input.credential.bucket,
            input.objectKey,
            input.uploadSource,
            buildObjectMetadata(input),
        )
        request.setPartSize(MULTIPART_PART_SIZE_BYTES)
        applyCallbackConfig(request, input.callback)
        request.setProgressCallback(object : OSSProgressCallback<MultipartUploadRequest<*>> {
            override fun onProgress(uploadRequest: MultipartUploadRequest<*>, currentSize: Long, totalSize: Long) {
                if (totalSize > 0) {
                    callback.onProgress(currentSize.toDouble() / totalSize.toDouble())
                }
            }
        })

        val task = client.asyncMultipartUpload(
            request,
            object : OSSCompletedCallback<MultipartUploadRequest<MultipartUploadRequest<*>>, CompleteMultipartUploadResult> {
                override fun onSuccess(
                    uploadRequest: MultipartUploadRequest<MultipartUploadRequest<*>>,
                    result: CompleteMultipartUploadResult,
                ) {
                    callback.onSuccess(resolveSuccessUrl(input.credential, input.objectKey))
                }

                override fun onFailure(
                    uploadRequest: MultipartUploadRequest<MultipartUploadRequest<*>>,
                    clientException: ClientException?,
                    serviceException: ServiceException?,
                ) {
                    callback.onError(UploadNativeErrorCodes.UPLOAD_FAILED, buildUploadFailureMessage(clientException, serviceException))
                }
            },
        )
        return AndroidOssUploadHandle { task.cancel() }
    }

    private fun buildObjectMetadata(input: UploadExecutionInput): ObjectMetadata? {
        val contentType = input.contentType.trim()
        if (contentType.isEmpty()) {
            return null
        }

        return ObjectMetadata().apply {
            setContentType(contentType)
        }
    }

    private fun buildPutObjectRequest(
        bucket: String,
        objectKey: String,
        uploadSource: UploadSource,
        metadata: ObjectMetadata?,
    ): PutObjectRequest {
        return when (uploadSource) {
            is UploadSource.LocalFile -> PutObjectRequest(bucket, objectKey, uploadSource.path, metadata)
            is UploadSource.UriFile -> PutObjectRequest(bucket, objectKey, uploadSource.uri, metadata)
        }
    }

    private fun buildMultipartUploadRequest(
        bucket: String,
        objectKey: String,
        uploadSource: UploadSource,
        metadata: ObjectMetadata?,
    ): MultipartUploadRequest<MultipartUploadRequest<*>> {
        return when (uploadSource) {
            is UploadSource.LocalFile -> MultipartUploadRequest<MultipartUploadRequest<*>>(
                bucket,
                objectKey,
                uploadSource.path,
                metadata,
            )
            is UploadSource.UriFile -> MultipartUploadRequest<MultipartUploadRequest<*>>(
                bucket,
                objectKey,
                uploadSource.uri,
                metadata,
            )
        }
    }

    private fun applyCallbackConfig(
        request: PutObjectRequest,
        callbackPayload: CredentialCallbackPayload?,
    ) {
        if (callbackPayload == null || callbackPayload.callbackUrl.isBlank()) {
            return
        }

        val callbackParams = linkedMapOf<String, String>(
            "callbackUrl" to callbackPayload.callbackUrl,
            "callbackBody" to callbackPayload.callbackBody,
            "callbackBodyType" to callbackPayload.callbackBodyType,
        )
        val callbackHost = callbackPayload.callbackHost?.trim() ?: ""
        if (callbackHost.isNotEmpty()) {
            callbackParams["callbackHost"] = callbackHost
        }
        request.setCallbackParam(callbackParams)

        if (callbackPayload.callbackVar.isNotEmpty()) {
            request.setCallbackVars(callbackPayload.callbackVar)
        }
    }

    private fun applyCallbackConfig(
        request: MultipartUploadRequest<*>,
        callbackPayload: CredentialCallbackPayload?,
    ) {
        if (callbackPayload == null || callbackPayload.callbackUrl.isBlank()) {
            return
        }

        val callbackParams = linkedMapOf<String, String>(
            "callbackUrl" to callbackPayload.callbackUrl,
            "callbackBody" to callbackPayload.callbackBody,
            "callbackBodyType" to callbackPayload.callbackBodyType,
        )
        val callbackHost = callbackPayload.callbackHost?.trim() ?: ""
        if (callbackHost.isNotEmpty()) {
            callbackParams["callbackHost"] = callbackHost
        }
        request.setCallbackParam(callbackParams)

        if (callbackPayload.callbackVar.isNotEmpty()) {
            request.setCallbackVars(callbackPayload.callbackVar)
        }
    }

    private fun normalizeEndpoint(endpoint: String): String {
        val value = endpoint.trim().removeSuffix("/")
        return if (value.startsWith("http://") || value.startsWith("https://")) value else "https://$value"
    }

    internal fun resolveSuccessUrl(
        credential: CredentialPayload,
        objectKey: String,
    ): String {
        return buildPublicObjectUrl(credential.endPoint, credential.bucket, objectKey)
    }

    private fun buildPublicObjectUrl(
        endpoint: String,
        bucket: String,
        objectKey: String,
    ): String {
        val normalizedEndpoint = normalizeEndpoint(endpoint)
        val protocol = if (normalizedEndpoint.startsWith("http://")) "http://" else "https://"
        val hostPart = normalizedEndpoint.removePrefix("https://").removePrefix("http://")
        val finalHost = if (hostPart.startsWith("$bucket.")) hostPart else "$bucket.$hostPart"
        val normalizedKey = encodeObjectKey(objectKey)
        return "$protocol$finalHost/$normalizedKey"
    }

    private fun encodeObjectKey(objectKey: String): String {
        return objectKey
            .trim()
            .trimStart('/')
            .split('/')
            .filter { segment -> segment.isNotEmpty() }
            .joinToString(separator = "/") { segment -> Uri.encode(segment) }
    }

    internal fun buildUploadFailureMessage(
        clientException: ClientException?,
        serviceException: ServiceException?,
    ): String {
        if (serviceException != null) {
            val parts = listOfNotNull(
                serviceException.rawMessage?.trim()?.takeIf { it.isNotEmpty() },
                serviceException.errorCode?.trim()?.takeIf { it.isNotEmpty() }?.let { "errorCode=$it" },
                serviceException.requestId?.trim()?.takeIf { it.isNotEmpty() }?.let { "requestId=$it" },
            )
            return if (parts.isEmpty()) "oss service exception" else parts.joinToString(separator = ", ")
        }

        if (clientException != null) {
            val message = clientException.message?.trim() ?: ""
            return if (message.isEmpty()) "oss client exception" else message
        }

        return "oss upload failed"
    }
}
