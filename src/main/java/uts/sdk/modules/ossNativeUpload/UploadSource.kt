/*
 * Names upload data by exactly one of two sealed cases: a file path string or an Android Uri.
 */
package uts.sdk.modules.ossNativeUpload

import android.net.Uri

sealed class UploadSource {
  data class LocalFile(val path: String) : UploadSource()
  data class UriFile(val uri: Uri) : UploadSource()
}
