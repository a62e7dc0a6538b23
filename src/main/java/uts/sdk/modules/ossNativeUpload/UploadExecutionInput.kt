/*
 * Bundles everything needed to start one upload, with the same fields as UploadTaskOptions; the
 * callback payload may be null.
 */
package uts.sdk.modules.ossNativeUpload

internal data class UploadExecutionInput(
  val taskId: String,
  val uploadMode: String,
  val objectKey: String,
  val uploadSource: UploadSource,
  val contentType: String,
  val credential: CredentialPayload,
  val callback: CredentialCallbackPayload?,
)
