/*
 * Internal record of one task's request, with the same fields as UploadExecutionInput;
 * UploadTaskState keeps it as options.
 */
package uts.sdk.modules.ossNativeUpload

internal data class UploadTaskOptions(
  val taskId: String,
  val uploadMode: String,
  val objectKey: String,
  val uploadSource: UploadSource,
  val contentType: String,
  val credential: CredentialPayload,
  val callback: CredentialCallbackPayload?,
)
