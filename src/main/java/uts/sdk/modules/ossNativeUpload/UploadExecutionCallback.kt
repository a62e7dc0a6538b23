/*
 * Receives an upload's progress, its final URL, or an error code and message.
 */
package uts.sdk.modules.ossNativeUpload

interface UploadExecutionCallback {
  fun onProgress(progress: Double)
  fun onSuccess(url: String)
  fun onError(code: String, message: String)
}
