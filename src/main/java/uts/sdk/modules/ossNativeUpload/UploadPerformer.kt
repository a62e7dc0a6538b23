/*
 * Starts one upload, reporting through the given callback, and returns a CancelableUploadHandle
 * for it.
 */
package uts.sdk.modules.ossNativeUpload

internal interface UploadPerformer {
  fun start(input: UploadExecutionInput, callback: UploadExecutionCallback): CancelableUploadHandle
}
