/*
 * Exposes the native upload API to UTS and JavaScript. Requests go one way: each entry point
 * passes task options or a task id to AndroidUploadNativeBridge. Events come back the other way
 * through the dispatcher, which this file registers as the bridge's event sink when it loads. The
 * module-level uploadEventCallback holds the listener currently registered. The normalize helpers
 * limit progress, stage and error code to known values.
 */
package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo

/**
 * Only one listener is kept; registering a new one replaces the old, and null clears it.
 */
@JvmField
var uploadEventCallback: ((UTSJSONObject) -> Unit)? = null
val androidUploadEventDispatcher = AndroidUploadEventDispatcher()

// Registers the dispatcher as the native bridge's event sink when this file is loaded
val eventSinkRegistration = run {
  AndroidUploadNativeBridge.setEventSink(androidUploadEventDispatcher)
}

/**
 * Clamps progress into 0..1, so -0.2 becomes 0 and 1.4 becomes 1.
 */
internal fun normalizeProgress(progress: Number): Number {
  if (progress < 0) return 0
  if (progress > 1) return 1
  return progress
}

/**
 * Any stage other than "completing", including unknown ones, becomes "uploading".
 */
internal fun normalizeStage(stage: String): String {
  return when (stage) {
    "completing" -> "completing"
    else -> "uploading"
  }
}

/**
 * Codes outside the known set, such as an empty string, become "INTERNAL_ERROR".
 */
internal fun normalizeErrorCode(code: String): String {
  return when (code) {
    "INVALID_PARAM" -> "INVALID_PARAM"
    "CREDENTIAL_REQUEST_FAILED" -> "CREDENTIAL_REQUEST_FAILED"
    "CREDENTIAL_INVALID" -> "CREDENTIAL_INVALID"
    "FILE_NOT_FOUND" -> "FILE_NOT_FOUND"
    "UPLOAD_START_FAILED" -> "UPLOAD_START_FAILED"
    "UPLOAD_FAILED" -> "UPLOAD_FAILED"
    else -> "INTERNAL_ERROR"
  }
}

/**
 * 创建一次上传任务
 */
fun uploadFile(options: CreateUploadTaskOptions): String {
  // The whole options object goes to the bridge as one JSON string; the returned id is the one the
  // caller supplied.
  AndroidUploadNativeBridge.createTask(JSON.stringify(options))
  return options.taskId
}

/**
 * 取消上传任务
 */
fun cancelUpload(taskId: String) {
  AndroidUploadNativeBridge.cancelTask(taskId)
}

/**
 * 注册上传事件回调
 */
fun setUploadEventCallback(callback: ((UTSJSONObject) -> Unit)?) {
  uploadEventCallback = callback
}

fun uploadFileByJs(options: CreateUploadTaskOptionsJSONObject): String {
  // Reading an unset lateinit field here throws UninitializedPropertyAccessException before the
  // bridge is called.
  return uploadFile(
    CreateUploadTaskOptions(
      taskId = options.taskId,
      mediaType = options.mediaType,
      uploadMode = options.uploadMode,
      filePath = options.filePath,
      objectKey = options.objectKey,
      fileName = options.fileName,
      fileSize = options.fileSize,
      contentType = options.contentType,
      credential = options.credential,
      callback = options.callback,
      batch = options.batch
    )
  )
}

fun cancelUploadByJs(taskId: String) {
  cancelUpload(taskId)
}

fun setUploadEventCallbackByJs(callback: UTSCallback?) {
  // A null callback clears the registered listener.
  setUploadEventCallback(if (callback == null) {
    null
  } else {
    // Reuse the wrapper cached on the callback so repeated registrations share one function
    if (callback.fnJS == null) {
      callback.fnJS = { data: UTSJSONObject ->
        callback.invoke(data)
        Unit
      }
    }
    @Suppress("UNCHECKED_CAST")
    (callback.fnJS as (UTSJSONObject) -> Unit)
  })
}
