/*
 * Drives a native secure WebView through SecureAndroidWebView, with each view identified by a
 * session id string. openSecureWebView gets the current Activity and builds an id. It then passes
 * the URL, the user agent, JSON-encoded origin lists, the bridge mode and a WebViewCallback to
 * open. The other shown operations take that id back. Opening failures reach options.onEvent as
 * ERROR events, and the function returns an empty string. Each ByJs variant forwards to its plain
 * counterpart, and openSecureWebViewByJs first rebuilds the options from the JSON-object form.
 */
package uts.sdk.modules.zanSecureWebview

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.times
import io.dcloud.uts.toString

fun isSecureWebViewSupported(): Boolean {
	return SecureAndroidWebView.isSecureBridgeSupported();
}

fun getSecureWebViewFeatureStatus(): String {
	return SecureAndroidWebView.secureBridgeFeatureStatus();
}

fun openSecureWebView(options: SecureWebViewOpenOptions): String {
	val activity = UTSAndroid.getUniActivity();
	// With no Activity the function reports NO_ACTIVITY, returns an empty string and never calls
	// SecureAndroidWebView.
	if (activity == null) {
		options.onEvent(
			SecureWebViewEvent(
				type = "ERROR",
				code = "NO_ACTIVITY",
				message = "当前页面没有可用的 Android Activity"
			)
		);
		return "";
	}
	// The id is a millisecond timestamp plus an integer from 0 to 999999. For example,
	// Math.random() of 0.25 gives the suffix "250000".
	val sessionId = "secure-webview-" + Date.now().toString(10) + "-" + Math.floor(Math.random() * 1000000).toString(10);
	try {
		// A missing userAgent is sent as an empty string. Both origin lists cross the boundary as
		// JSON text, not as arrays.
		val opened = SecureAndroidWebView.open(
			activity,
			sessionId,
			options.url,
			options.userAgent ?: "",
			JSON.stringify(options.navigationOrigins),
			JSON.stringify(options.bridgeOrigins),
			options.bridgeMode,
			WebViewCallback(options)
		);
		// A false result and a thrown exception lead to the same OPEN_FAILED event and empty
		// return, so callers cannot tell them apart.
		if (!opened) {
			options.onEvent(
				SecureWebViewEvent(
					type = "ERROR",
					code = "OPEN_FAILED",
					message = "无法创建安全 WebView"
				)
			);
			return "";
		}
	} catch (e: Throwable) {
		// Catching Throwable stops an error during native creation from reaching the caller. The
		// error is reported only as an event.
		options.onEvent(
			SecureWebViewEvent(
				type = "ERROR",
				code = "OPEN_FAILED",
				message = "无法创建安全 WebView"
			)
		);
		return "";
	}
	// Only this path returns a non-empty id, so callers should treat "" as a failed open.
	return sessionId;
}

fun evaluateSecureWebView(sessionId: String, javascript: String): Boolean {
	return SecureAndroidWebView.evaluate(sessionId, javascript);
}

fun loadSecureWebViewUrl(sessionId: String, url: String): Boolean {
	return SecureAndroidWebView.loadUrl(sessionId, url);
}

fun secureWebViewCanGoBack(sessionId: String): Boolean {
	return SecureAndroidWebView.canGoBack(sessionId);
}

fun secureWebViewGoBack(sessionId: String): Boolean {
	return SecureAndroidWebView.goBack(sessionId);
}

fun respondSecureWebViewPermission(sessionId: String, requestId: String, granted: Boolean): Unit {
	SecureAndroidWebView.respondPermission(sessionId, requestId, granted);
}

fun secureWebViewSetVisible(sessionId: String, visible: Boolean): Unit {
	SecureAndroidWebView.setVisible(sessionId, visible);
}

fun secureWebViewSetBounds(sessionId: String, left: Number, top: Number, width: Number, height: Number, drawBehindStatusBar: Boolean): Unit {
	SecureAndroidWebView.setBounds(sessionId, left, top, width, height, drawBehindStatusBar);
}

fun closeSecureWebView(sessionId: String): Unit {
	SecureAndroidWebView.close(sessionId);
}

fun isSecureWebViewSupportedByJs(): Boolean {
	return isSecureWebViewSupported();
}

fun getSecureWebViewFeatureStatusByJs(): String {
	return getSecureWebViewFeatureStatus();
}

fun openSecureWebViewByJs(options: SecureWebViewOpenOptionsJSONObject): String {
	// onEvent is wrapped in a lambda that forwards each event to the JSON-object's callback.
	return openSecureWebView(
		SecureWebViewOpenOptions(
			options.url,
			options.userAgent,
			options.navigationOrigins,
			options.bridgeOrigins,
			options.bridgeMode,
			onEvent = { event -> options.onEvent(event); }
		)
	);
}

fun evaluateSecureWebViewByJs(sessionId: String, javascript: String): Boolean {
	return evaluateSecureWebView(sessionId, javascript);
}

fun loadSecureWebViewUrlByJs(sessionId: String, url: String): Boolean {
	return loadSecureWebViewUrl(sessionId, url);
}

fun secureWebViewCanGoBackByJs(sessionId: String): Boolean {
	return secureWebViewCanGoBack(sessionId);
}

fun secureWebViewGoBackByJs(sessionId: String): Boolean {
	return secureWebViewGoBack(sessionId);
}

fun respondSecureWebViewPermissionByJs(sessionId: String, requestId: String, granted: Boolean): Unit {
	respondSecureWebViewPermission(sessionId, requestId, granted);
}

fun secureWebViewSetVisibleByJs(sessionId: String, visible: Boolean): Unit {
	secureWebViewSetVisible(sessionId, visible);
}

fun secureWebViewSetBoundsByJs(sessionId: String, left: Number, top: Number, width: Number, height: Number, drawBehindStatusBar: Boolean): Unit {
	secureWebViewSetBounds(sessionId, left, top, width, height, drawBehindStatusBar);
}

fun closeSecureWebViewByJs(sessionId: String): Unit {
	closeSecureWebView(sessionId);
}
