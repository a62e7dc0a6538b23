/*
 * Mutable state of one task around its options; @Volatile makes writes visible across threads.
 */
package uts.sdk.modules.ossNativeUpload

internal data class UploadTaskState(
  val options: UploadTaskOptions,
  @Volatile var canceled: Boolean = false,
  @Volatile var uploadHandle: CancelableUploadHandle? = null,
  @Volatile var lastProgressEmitAtMs: Long = 0L,
  @Volatile var lastProgressValue: Double = -1.0,
)
