/*
 * Adapts a Kotlin (success, message) function to WebViewCacheCleanerCallback by forwarding
 * onComplete to it unchanged.
 */
package uts.sdk.modules.uniWebviewCacheCleaner

class AndroidWebViewCacheCleanerCallback(
	private var callback: (Boolean, String) -> Unit,
) : WebViewCacheCleanerCallback {
	override fun onComplete(success: Boolean, message: String) {
		callback.invoke(success, message)
	}
}
