/*
 * Receives each native web view event as a session id plus a JSON string.
 */
package uts.sdk.modules.zanSecureWebview

interface SecureAndroidWebViewCallback {
	fun onEvent(sessionId: String, eventJson: String)
}
