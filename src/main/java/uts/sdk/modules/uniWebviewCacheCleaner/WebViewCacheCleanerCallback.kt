/*
 * Declares the single completion hook through which a clear reports success and its
 * semicolon-joined failure tags.
 */
package uts.sdk.modules.uniWebviewCacheCleaner

interface WebViewCacheCleanerCallback {
	fun onComplete(success: Boolean, message: String)
}
