/*
 * The two allowed uploadMode strings: single putObject request or multipart upload.
 */
package uts.sdk.modules.ossNativeUpload

internal object UploadModes {
  const val PUT_OBJECT = "putObject"
  const val MULTIPART = "multipart"
}
