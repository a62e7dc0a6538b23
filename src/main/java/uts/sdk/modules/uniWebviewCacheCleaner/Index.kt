/*
 * Entry points that start a WebView data clear and deliver its (success, message) result to either
 * a Kotlin function or a UTS callback.
 */
package uts.sdk.modules.uniWebviewCacheCleaner

import io.dcloud.uts.UTSCallback

fun clearWebviewCache(callback: (Boolean, String) -> Unit) {
	WebViewCacheCleanerNative.clear(AndroidWebViewCacheCleanerCallback(callback))
}

fun clearWebviewCacheByJs(callback: UTSCallback) {
	// The wrapper is stored on the callback itself, so later calls with the same UTSCallback reuse
	// it instead of building a new one.
	if (callback.fnJS == null) {
		callback.fnJS = fun(success: Boolean, message: String) {
			callback.invoke(success, message)
		}
	}
	@Suppress("UNCHECKED_CAST")
	clearWebviewCache(callback.fnJS as (Boolean, String) -> Unit)
}
