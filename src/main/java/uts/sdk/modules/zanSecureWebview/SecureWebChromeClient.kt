/*
 * Forwards WebView chrome events, namely page title, load progress and web permission requests, to
 * the callback as JSON strings tagged with this session id. Permission requests from origins
 * outside bridgeOrigins are denied at once and reported as blocked. Allowed requests are parked in
 * the shared SecureAndroidWebView.pendingPermissions map under a generated id until the page side
 * answers, and a cancel from the WebView removes the parked entry.
 */
package uts.sdk.modules.zanSecureWebview

import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import org.json.JSONArray
import org.json.JSONObject

internal class SecureWebChromeClient(
	private val callback: SecureAndroidWebViewCallback,
	private val sessionId: String,
	private val session: SecureAndroidWebView.Session,
	private val bridgeOrigins: Set<String>,
) : WebChromeClient() {
	override fun onReceivedTitle(view: WebView, title: String?) {
		// Null or blank titles are dropped, so a TITLE_CHANGED event never carries an empty title.
		if (title == null || title.isBlank()) {
			return
		}
		SecureAndroidWebView.dispatch(
			callback,
			sessionId,
			JSONObject()
				.put("type", "TITLE_CHANGED")
				.put("data", title)
				.put("host", SecureAndroidWebView.hostOf(view.url ?: ""))
				.toString()
		)
	}

	override fun onProgressChanged(view: WebView, newProgress: Int) {
		// The session's progress is recorded before the PROGRESS event goes out.
		SecureAndroidWebView.updateProgress(session, newProgress)
		callback.onEvent(
			sessionId,
			JSONObject()
				.put("type", "PROGRESS")
				.put("data", newProgress)
				.toString()
		)
	}

	override fun onPermissionRequest(request: PermissionRequest) {
		if (!SecureAndroidWebView.isAllowedOrigin(request.origin.toString(), bridgeOrigins)) {
			Log.w("SecureWebView", "web permission denied: origin not allowed host=${SecureAndroidWebView.hostOf(request.origin.toString())}")
			request.deny()
			SecureAndroidWebView.emit(callback, sessionId, "WEB_PERMISSION_BLOCKED", "ORIGIN_NOT_ALLOWED", SecureAndroidWebView.hostOf(request.origin.toString()))
			return
		}
		// Keep the request until the page side grants or denies it by this id.
		val requestId = sessionId + "-permission-" + System.nanoTime()
		SecureAndroidWebView.pendingPermissions[requestId] = request
		val resources = JSONArray()
		request.resources.forEach { resources.put(it) }
		callback.onEvent(
			sessionId,
			JSONObject()
				.put("type", "WEB_PERMISSION_REQUEST")
				.put("requestId", requestId)
				.put("host", SecureAndroidWebView.hostOf(request.origin.toString()))
				.put("data", resources)
				.toString()
		)
	}

	override fun onPermissionRequestCanceled(request: PermissionRequest) {
		// Entries are matched by identity in a linear scan; a request that was never parked leaves
		// the map unchanged.
		val requestId = SecureAndroidWebView.pendingPermissions.entries.firstOrNull { it.value === request }?.key
		if (requestId != null) {
			SecureAndroidWebView.pendingPermissions.remove(requestId)
		}
	}
}
