/*
 * Two stage label strings for an upload: uploading and completing.
 */
package uts.sdk.modules.ossNativeUpload

internal object UploadStages {
  const val UPLOADING = "uploading"
  const val COMPLETING = "completing"
}
