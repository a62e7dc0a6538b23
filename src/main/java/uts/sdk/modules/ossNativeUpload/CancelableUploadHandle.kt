/*
 * Lets the manager stop an upload the performer already started.
 */
package uts.sdk.modules.ossNativeUpload

internal interface CancelableUploadHandle {
	fun cancel()
}
