package uts.sdk.modules.ossNativeUpload

interface AndroidUploadEventSink {
    fun onProgress(taskId: String, progress: Number, stage: String)

    fun onSuccess(taskId: String, url: String)

    fun onError(taskId: String, code: String, message: String)

    fun onCanceled(taskId: String)
}
