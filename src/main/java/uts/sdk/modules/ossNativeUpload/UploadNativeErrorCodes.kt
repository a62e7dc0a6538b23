/*
 * Error code strings, each equal to its constant's name, for bad parameters, invalid credentials,
 * missing files, start failures, failed credential requests, failed uploads and internal errors.
 */
package uts.sdk.modules.ossNativeUpload

internal object UploadNativeErrorCodes {
  const val INVALID_PARAM = "INVALID_PARAM"
  const val CREDENTIAL_INVALID = "CREDENTIAL_INVALID"
  const val FILE_NOT_FOUND = "FILE_NOT_FOUND"
  const val UPLOAD_START_FAILED = "UPLOAD_START_FAILED"
  const val CREDENTIAL_REQUEST_FAILED = "CREDENTIAL_REQUEST_FAILED"
  const val UPLOAD_FAILED = "UPLOAD_FAILED"
  const val INTERNAL_ERROR = "INTERNAL_ERROR"
}
