/*
 * Wipes WebView data on the main thread: system web storage, the cache, history and form data of a
 * throwaway WebView, optional X5 cookies and storage, and then system cookies. Each step catches
 * its own failure and adds a tag to a shared errors list instead of stopping the sequence. The
 * callback is invoked from clearSystemCookies after the asynchronous cookie removal finishes or
 * throws.
 */
package uts.sdk.modules.uniWebviewCacheCleaner

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebStorage
import android.webkit.WebView

import io.dcloud.uts.UTSAndroid

internal object WebViewCacheCleanerNative {
	@JvmStatic
	fun clear(callback: WebViewCacheCleanerCallback) {
		// Posting to the main looper keeps WebView creation and teardown on the UI thread, which
		// Android requires.
		Handler(Looper.getMainLooper()).post {
			val errors = mutableListOf<String>()

			try {
				WebStorage.getInstance().deleteAllData()
			} catch (_: Throwable) {
				errors.add("system-web-storage")
			}

			try {
				clearSystemWebViewCache(errors)
			} catch (_: Throwable) {
				errors.add("system-webview-cache")
			}

			clearX5Data(errors)

			clearSystemCookies(errors) {
				// For example, tags ["x5-cookie", "system-cookie-flush"] give (false,
				// "x5-cookie;system-cookie-flush"), and no tags give (true, "").
				callback.onComplete(errors.isEmpty(), errors.joinToString(";"))
			}
		}
	}

	private fun clearSystemWebViewCache(errors: MutableList<String>) {
		val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
		// With no context, the step records a tag and returns, so the catch around this call adds
		// nothing further.
		if (context == null) {
			errors.add("system-webview-context")
			return
		}

		var webView: WebView? = null
		try {
			webView = WebView(context)
			webView.clearCache(true)
			webView.clearHistory()
			webView.clearFormData()
		} finally {
			// Destroying in finally releases the temporary WebView even when one of the clear
			// calls throws.
			webView?.destroy()
		}
	}

	private fun clearSystemCookies(errors: MutableList<String>, onComplete: () -> Unit) {
		try {
			val cookieManager = CookieManager.getInstance()
			cookieManager.removeSessionCookies(null)
			// Completion waits for this callback, and its Boolean value is ignored; only a flush
			// failure adds a tag.
			cookieManager.removeAllCookies(object : ValueCallback<Boolean> {
				override fun onReceiveValue(value: Boolean?) {
					try {
						cookieManager.flush()
					} catch (_: Throwable) {
						errors.add("system-cookie-flush")
					}
					onComplete()
				}
			})
		} catch (_: Throwable) {
			// If setup throws, completion runs at once so the caller is still notified.
			errors.add("system-cookie")
			onComplete()
		}
	}

	// The X5 SDK is optional and accessed by reflection; it is skipped when absent.
	private fun clearX5Data(errors: MutableList<String>) {
		clearX5CookieData(errors)
		clearX5WebStorageData(errors)
	}

	private fun clearX5CookieData(errors: MutableList<String>) {
		val cookieManagerClass = try {
			Class.forName("com.tencent.smtt.sdk.CookieManager")
		} catch (_: Throwable) {
			return
		}

		// Once the class is found, any reflection failure records a single tag, even if earlier
		// calls in this block already ran.
		try {
			val cookieManager = cookieManagerClass.getMethod("getInstance").invoke(null)
			cookieManagerClass.getMethod("removeSessionCookie").invoke(cookieManager)
			cookieManagerClass.getMethod("removeAllCookie").invoke(cookieManager)
			cookieManagerClass.getMethod("flush").invoke(cookieManager)
		} catch (_: Throwable) {
			errors.add("x5-cookie")
		}
	}

	private fun clearX5WebStorageData(errors: MutableList<String>) {
		val webStorageClass = try {
			Class.forName("com.tencent.smtt.sdk.WebStorage")
		} catch (_: Throwable) {
			return
		}

		try {
			val webStorage = webStorageClass.getMethod("getInstance").invoke(null)
			webStorageClass.getMethod("deleteAllData").invoke(webStorage)
		} catch (_: Throwable) {
			errors.add("x5-web-storage")
		}
	}
}
