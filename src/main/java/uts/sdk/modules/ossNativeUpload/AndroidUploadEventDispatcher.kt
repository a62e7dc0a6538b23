package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts._uO

open class AndroidUploadEventDispatcher : AndroidUploadEventSink {
    override fun onProgress(taskId: String, progress: Number, stage: String) {
        val callback = uploadEventCallback ?: return
        callback(
            _uO(
                "taskId" to taskId,
                "type" to "progress",
                "progress" to normalizeProgress(progress),
                "stage" to normalizeStage(stage),
            )
        )
    }

    override fun onSuccess(taskId: String, url: String) {
        val callback = uploadEventCallback ?: return
        callback(
            _uO(
                "taskId" to taskId,
                "type" to "success",
                "url" to url,
            )
        )
    }

    override fun onError(taskId: String, code: String, message: String) {
        val callback = uploadEventCallback ?: return
        callback(
            _uO(
                "taskId" to taskId,
                "type" to "error",
                "errCode" to normalizeErrorCode(code),
                "errMsg" to message,
            )
        )
    }

    override fun onCanceled(taskId: String) {
        val callback = uploadEventCallback ?: return
        callback(
            _uO(
                "taskId" to taskId,
                "type" to "canceled",
            )
        )
    }
}
