/*
 * Native side of the secure WebView: one Session per id, each a real WebView with a thin progress
 * bar laid over the Activity's content. Navigation is limited to HTTPS pages of the listed origins,
 * HTTPS GETs are fetched through OkHttp with HTTPDNS, and every event reaches the session's callback
 * as JSON text on the main thread. The legacy-interface bridge lets pages of the bridge origins post
 * messages and report SPA URL changes, each call carrying the token of the current page.
 */
package uts.sdk.modules.zanSecureWebview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import com.bytedancehttpdns.httpdns.HttpDns

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds process-wide state: every open Session by id, the pending permission requests and one
 * shared OkHttp client. All entry points look a session up by id and do nothing, or return false,
 * when it is absent.
 */
object SecureAndroidWebView {
	/**
	 * LegacyBridge is registered under this name, and the shim script calls it by the same name.
	 * Both places must stay in step.
	 */
	const val LEGACY_INTERFACE_NAME = "SecureWebViewNative"
	/**
	 * When the first URL's path equals this exactly, open sets skipInitialLoadingHistory on the
	 * session. For example, "/ucenter/loading" sets it, but "/ucenter/loading/" does not.
	 */
	const val LOADING_PATH = "/ucenter/loading"
	val ALLOWED_EXTERNAL_SCHEMES = setOf("tel", "mailto", "sms", "weixin", "alipays")

	/** Reports each SPA URL change (pushState, replaceState, popstate, hashchange) to the shim. */
	const val URL_MONITOR_SCRIPT = """(function(){if(window.__secureUrlMonitor)return;window.__secureUrlMonitor=true;
var report=function(){if(window.SecureBridge)window.SecureBridge.urlChanged(location.href);};
['pushState','replaceState'].forEach(function(name){var original=history[name];history[name]=function(){var result=original.apply(this,arguments);report();return result;};});
window.addEventListener('popstate',report);window.addEventListener('hashchange',report);})();"""

	/** httpdns.serviceId and httpdns.secretKey are settings; none are built in. */
	val httpDnsServiceId: String get() = System.getProperty("httpdns.serviceId") ?: ""
	/**
	 * Both getters read the system property on every access, so a value set at run time takes
	 * effect. When the service id is unset it reads as "", and the feature status then reports
	 * httpDns false.
	 */
	val httpDnsSecretKey: String? get() = System.getProperty("httpdns.secretKey")

	/**
	 * Per-id state: the views open created and the policy inputs the clients use. Also the SPA
	 * history that LegacyBridge.urlChanged keeps and that canGoBack and goBack read.
	 */
	class Session(
		val webView: WebView,
		val container: FrameLayout,
		val progress: ProgressBar,
		val callback: SecureAndroidWebViewCallback,
		val navigationOrigins: Set<String>,
		val bridgeMode: String,
	) {
		// Stays "" until a page start assigns one. isCurrentToken never accepts "", so bridge
		// calls are dropped until then. The field is volatile because JavascriptInterface methods
		// run on a WebView background thread.
		@Volatile var legacyBridgeToken = ""
		// Holds historyKey values. The list is read and changed only inside
		// synchronized(spaHistory) in urlChanged. spaHistoryIndex marks the current entry, and any
		// value above 0 means there is an in-page back step.
		val spaHistory = mutableListOf<String>()
		var spaHistoryIndex = 0
		// Nothing in this object writes this flag. canGoBack counts it as one more reason to
		// report true.
		var documentCanGoBack = false
		var skipInitialLoadingHistory = false
		// goBack sets this, and urlChanged clears it when it consumes the back step. Until then,
		// the next new URL counts as a step back rather than a new entry.
		@Volatile var backInProgress = false
	}

	/**
	 * A concurrent map, since it is read from bridge and request threads as well as the main
	 * thread. It is internal so that tests can reach a session directly.
	 */
	internal val sessions = ConcurrentHashMap<String, Session>()
	/**
	 * Keys have the form "<sessionId>-permission-…". respondPermission and close both depend on
	 * that prefix to stay within one session.
	 */
	val pendingPermissions = ConcurrentHashMap<String, PermissionRequest>()
	private val mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Built once by httpClient() and then shared by every session.
	 */
	private var httpClient: OkHttpClient? = null

	fun isSecureBridgeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

	/**
	 * Returns JSON text. httpDns is true only when httpdns.serviceId is set and not blank.
	 */
	fun secureBridgeFeatureStatus(): String = JSONObject()
		.put("supported", isSecureBridgeSupported())
		.put("sdkInt", Build.VERSION.SDK_INT)
		.put("bridgeModes", JSONArray().put("legacy-interface"))
		.put("httpDns", httpDnsServiceId.isNotBlank())
		.toString()

	/**
	 * The URL is checked before any view is created. A blocked URL emits NAVIGATION_BLOCKED and
	 * leaves the Activity untouched. A missing content view returns false without any event. The
	 * session is put in the map before loadUrl, so anything the load triggers can find it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	fun open(
		activity: Activity,
		sessionId: String,
		url: String,
		userAgent: String,
		navigationOriginsJson: String,
		bridgeOriginsJson: String,
		bridgeMode: String,
		callback: SecureAndroidWebViewCallback,
	): Boolean {
		// parseOrigins throws on malformed JSON, and open does not catch the exception.
		val navigationOrigins = parseOrigins(navigationOriginsJson)
		val bridgeOrigins = parseOrigins(bridgeOriginsJson)
		if (!isAllowedHttpsUrl(url, navigationOrigins)) {
			emitNavigation(callback, sessionId, "NAVIGATION_BLOCKED", "ORIGIN_NOT_ALLOWED", url, true)
			return false
		}
		val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return false
		val webView = WebView(activity)
		// JavaScript is needed for the shim and the URL monitor scripts. File and content access
		// are off, and mixed content is never loaded. A blank userAgent keeps the WebView's
		// default.
		webView.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			allowFileAccess = false
			allowContentAccess = false
			mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
			if (userAgent.isNotBlank()) userAgentString = userAgent
		}
		// The progress bar is a horizontal bar with max 100 and a height of 3 dp. It is added to
		// the container after the WebView, so it is drawn on top of it.
		val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
		val container = FrameLayout(activity)
		container.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		container.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 3)))
		val session = Session(webView, container, progress, callback, navigationOrigins, bridgeMode)
		session.skipInitialLoadingHistory = (Uri.parse(url).path ?: "") == LOADING_PATH
		webView.webViewClient = SecureWebViewClient(navigationOrigins, callback, sessionId, session, bridgeOrigins)
		webView.webChromeClient = SecureWebChromeClient(callback, sessionId, session, bridgeOrigins)
		// Only this mode gets a native object. With any other bridgeMode value, pages have no
		// LegacyBridge to call.
		if (bridgeMode == "legacy-interface") {
			webView.addJavascriptInterface(LegacyBridge(sessionId, session), LEGACY_INTERFACE_NAME)
		}
		// The container starts at full size. setBounds later replaces these layout params.
		content.addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		sessions[sessionId] = session
		webView.loadUrl(url)
		return true
	}

	/**
	 * The script's result is discarded because no callback is passed. The return value only says
	 * whether the session exists.
	 */
	fun evaluate(sessionId: String, javascript: String): Boolean {
		val session = sessions[sessionId] ?: return false
		session.webView.evaluateJavascript(javascript, null)
		return true
	}

	/**
	 * Applies the same HTTPS-and-origin check as open, and reports a blocked URL as a main-frame
	 * NAVIGATION_BLOCKED.
	 */
	fun loadUrl(sessionId: String, url: String): Boolean {
		val session = sessions[sessionId] ?: return false
		if (!isAllowedHttpsUrl(url, session.navigationOrigins)) {
			emitNavigation(session.callback, sessionId, "NAVIGATION_BLOCKED", "ORIGIN_NOT_ALLOWED", url, true)
			return false
		}
		session.webView.loadUrl(url)
		return true
	}

	/**
	 * True if there is in-page SPA history, if the documentCanGoBack flag is set, or if the
	 * WebView's own history can go back.
	 */
	fun canGoBack(sessionId: String): Boolean {
		val session = sessions[sessionId] ?: return false
		return session.spaHistoryIndex > 0 || session.documentCanGoBack || session.webView.canGoBack()
	}

	/** SPA history goes back inside the page first; then the WebView's own history. */
	fun goBack(sessionId: String): Boolean {
		// With SPA history, the page runs history.back() and backInProgress is set, so the next
		// urlChanged moves the index back instead of adding an entry. true is returned before the
		// page has actually moved.
		val session = sessions[sessionId] ?: return false
		if (session.spaHistoryIndex > 0) {
			session.backInProgress = true
			session.webView.evaluateJavascript("history.back();", null)
			return true
		}
		if (!session.webView.canGoBack()) return false
		session.backInProgress = true
		session.webView.goBack()
		return true
	}

	/**
	 * The prefix check stops one session from answering another session's request. remove makes
	 * each request answerable once, so a second response does nothing. For example, grant and then
	 * deny only grants.
	 */
	fun respondPermission(sessionId: String, requestId: String, granted: Boolean) {
		if (!requestId.startsWith("$sessionId-permission-")) return
		val request = pendingPermissions.remove(requestId) ?: return
		if (granted) request.grant(request.resources) else request.deny()
	}

	/**
	 * GONE hides the container and also takes it out of layout.
	 */
	fun setVisible(sessionId: String, visible: Boolean) {
		sessions[sessionId]?.container?.visibility = if (visible) View.VISIBLE else View.GONE
	}

	/** Bounds are in dp; without drawBehindStatusBar the view starts below the status bar. */
	fun setBounds(sessionId: String, left: Number, top: Number, width: Number, height: Number, drawBehindStatusBar: Boolean) {
		// Example: density 2, top 20 dp, a 48 px status bar and drawBehindStatusBar false give
		// topMargin 40 + 48 = 88 px. If the status_bar_height resource is not found, its id is 0
		// and no offset is added. Each call replaces the layout params.
		val session = sessions[sessionId] ?: return
		val context = session.container.context
		val statusBarId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
		val statusBar = if (drawBehindStatusBar || statusBarId == 0) 0 else context.resources.getDimensionPixelSize(statusBarId)
		session.container.layoutParams = FrameLayout.LayoutParams(dp(context, width), dp(context, height)).apply {
			leftMargin = dp(context, left)
			topMargin = dp(context, top) + statusBar
		}
	}

	/**
	 * The session is removed first, so later calls find nothing. Then its pending permission
	 * requests are denied, the container is detached and the WebView is destroyed. An unknown id
	 * does nothing.
	 */
	fun close(sessionId: String) {
		val session = sessions.remove(sessionId) ?: return
		pendingPermissions.keys.filter { it.startsWith("$sessionId-permission-") }.forEach { pendingPermissions.remove(it)?.deny() }
		(session.container.parent as? ViewGroup)?.removeView(session.container)
		session.webView.destroy()
	}

	/**
	 * The callback always runs on the main thread. Calls made on the main thread are delivered at
	 * once; calls from other threads, such as bridge threads, arrive only after the main looper
	 * runs the posted task.
	 */
	fun dispatch(callback: SecureAndroidWebViewCallback, sessionId: String, eventJson: String) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onEvent(sessionId, eventJson)
		} else {
			mainHandler.post { callback.onEvent(sessionId, eventJson) }
		}
	}

	fun emit(
		callback: SecureAndroidWebViewCallback,
		sessionId: String,
		type: String,
		code: String,
		host: String,
		mainFrame: Boolean? = null,
		url: String? = null,
		message: String? = null,
	) {
		// org.json's put removes a key whose value is null, so optional fields that were not given
		// are left out of the event.
		val event = JSONObject().put("type", type).put("code", code).put("host", host)
			.put("mainFrame", mainFrame).put("url", url).put("message", message)
		dispatch(callback, sessionId, event.toString())
	}

	fun emitNavigation(callback: SecureAndroidWebViewCallback, sessionId: String, type: String, code: String, url: String, mainFrame: Boolean) {
		emit(callback, sessionId, type, code, hostOf(url), mainFrame, url)
	}

	/**
	 * Returns "" for a URL without a host.
	 */
	fun hostOf(url: String): String = Uri.parse(url).host ?: ""

	/** An origin is scheme://host[:port], lower case, as the origin lists give it. */
	fun isAllowedOrigin(url: String, origins: Set<String>): Boolean {
		val uri = Uri.parse(url)
		val scheme = uri.scheme?.lowercase() ?: return false
		val host = uri.host?.lowercase() ?: return false
		val port = if (uri.port == -1) "" else ":${uri.port}"
		return "$scheme://$host$port" in origins
	}

	/**
	 * The scheme must be https, compared without regard to case, and the origin must also be
	 * listed.
	 */
	fun isAllowedHttpsUrl(url: String, origins: Set<String>): Boolean =
		Uri.parse(url).scheme.equals("https", true) && isAllowedOrigin(url, origins)

	/** SPA history entries compare without a trailing slash. */
	fun historyKey(url: String): String = url.trim().removeSuffix("/")

	fun updateProgress(session: Session, progress: Int) {
		session.progress.progress = progress
		// The bar shows for values 0 to 99 and hides at 100 or any value outside that range.
		session.progress.visibility = if (progress in 0..99) View.VISIBLE else View.GONE
	}

	fun hideProgress(session: Session) {
		session.progress.visibility = View.GONE
	}

	/**
	 * Each call returns a new random UUID.
	 */
	fun newLegacyBridgeToken(): String = UUID.randomUUID().toString()

	/** Defines window.SecureBridge for the page, each call carrying this page's token. */
	fun legacyCompatibilityShim(token: String): String = """(function(){var token=${JSONObject.quote(token)};
window.SecureBridge={postMessage:function(message){$LEGACY_INTERFACE_NAME.postMessage(token,typeof message==='string'?message:JSON.stringify(message));},
urlChanged:function(url){$LEGACY_INTERFACE_NAME.urlChanged(token,url);}};})();"""

	/**
	 * Page JavaScript calls these methods on a WebView background thread. Each method checks the
	 * token first, so calls carrying a stale or forged token are ignored without any event.
	 */
	private class LegacyBridge(private val sessionId: String, private val session: Session) {
		@JavascriptInterface
		fun postMessage(token: String, message: String) {
			if (!isCurrentToken(token)) return
			// The message is passed on unchanged as the event's data string.
			dispatch(session.callback, sessionId, JSONObject().put("type", "MESSAGE").put("data", message).toString())
		}

		/** A URL change after goBack moves back one entry; any other new URL replaces what lay ahead. */
		@JavascriptInterface
		fun urlChanged(token: String, url: String) {
			// Example: history [A] at index 0. urlChanged(B) gives [A, B] at index 1. After
			// goBack, urlChanged(A) finds history[1] = B, which is not A; since backInProgress is
			// set, the index becomes 0 and the list is kept. The back step does not check that the
			// URL equals the entry before.
			if (!isCurrentToken(token)) return
			val key = historyKey(url)
			synchronized(session.spaHistory) {
				val history = session.spaHistory
				// A URL equal to the current entry returns here, so no URL_CHANGED event is sent.
				if (history.getOrNull(session.spaHistoryIndex) == key) return
				if (session.backInProgress && session.spaHistoryIndex > 0) {
					session.spaHistoryIndex -= 1
					session.backInProgress = false
				} else {
					// Entries ahead of the current index are dropped before the new key is added.
					while (history.size > session.spaHistoryIndex + 1) history.removeAt(history.size - 1)
					history.add(key)
					session.spaHistoryIndex = history.size - 1
				}
			}
			// The event is emitted outside the lock.
			emitNavigation(session.callback, sessionId, "URL_CHANGED", "", url, true)
		}

		private fun isCurrentToken(token: String) = token.isNotEmpty() && token == session.legacyBridgeToken
	}

	/**
	 * The warning is sent to every open session, not only the one whose request fell back.
	 */
	fun showHttpDnsFallbackWarning(host: String, reason: String) {
		Log.w("SecureWebView", "HTTPDNS fallback to system DNS host=$host $reason")
		sessions.forEach { (sessionId, session) ->
			emit(session.callback, sessionId, "HTTPDNS_FALLBACK", "SYSTEM_DNS", host, message = reason)
		}
	}

	/**
	 * Fetches an HTTPS GET with OkHttp through HTTPDNS, with the WebView's cookies. Where the fetch
	 * fails, it is reported and null lets the WebView load the request itself.
	 */
	fun forwardGetWithHttpDns(context: Context, request: WebResourceRequest, callback: SecureAndroidWebViewCallback, sessionId: String): WebResourceResponse? {
		// DnsConnectionEventListener fills these holders while the call runs. A failure report
		// therefore shows whatever had been resolved or connected by then. The Cookie header from
		// CookieManager replaces any Cookie header the request carried.
		val startedAt = System.currentTimeMillis()
		val resolvedAddresses = Ref.ObjectRef<String>().apply { element = "" }
		val connectedAddress = Ref.ObjectRef<String>().apply { element = "" }
		val url = request.url.toString()
		val cookies = CookieManager.getInstance()
		val headers = request.requestHeaders.toMutableMap()
		cookies.getCookie(url)?.let { headers["Cookie"] = it }
		// execute() blocks the calling thread. Any exception is reported as REQUEST_FAILED and
		// returns null, so the WebView loads the request itself.
		val response = try {
			httpClient(context).newBuilder()
				.eventListener(DnsConnectionEventListener(resolvedAddresses, connectedAddress))
				.build()
				.newCall(Request.Builder().url(url).headers(headers.toHeaders()).get().build())
				.execute()
		} catch (error: Exception) {
			forwardGetWithHttpDnsReport(startedAt, request, sessionId, resolvedAddresses, connectedAddress, callback, "REQUEST_FAILED", "${error.javaClass.simpleName}; ${error.message ?: ""}")
			return null
		}
		// Each Set-Cookie from the response goes back into the WebView's cookie store for this
		// URL.
		response.headers("Set-Cookie").forEach { cookies.setCookie(url, it) }
		val contentType = response.header("Content-Type") ?: "application/octet-stream"
		// Example: "text/html; charset=utf-8" gives the MIME type "text/html" and the charset
		// "utf-8". With no Content-Type, the type is application/octet-stream and the charset is
		// null.
		val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)?.trim()
		// Repeated headers with the same name are joined with ", " into one map value.
		val responseHeaders = response.headers.names().associateWith { response.headers(it).joinToString(", ") }
		// Status codes are passed through unchanged, including errors. A blank reason phrase
		// becomes "OK" because WebResourceResponse rejects an empty one.
		return WebResourceResponse(
			contentType.substringBefore(';').trim(),
			charset,
			response.code,
			response.message.ifBlank { "OK" },
			responseHeaders,
			ReportingBodyStream(response, startedAt, request, sessionId, resolvedAddresses, connectedAddress, callback, response.body!!.byteStream())
		)
	}

	fun forwardGetWithHttpDnsReport(
		startedAt: Long,
		request: WebResourceRequest,
		sessionId: String,
		resolvedAddresses: Ref.ObjectRef<String>,
		connectedAddress: Ref.ObjectRef<String>,
		callback: SecureAndroidWebViewCallback,
		code: String,
		detail: String,
	) {
		val url = request.url.toString()
		// The message looks like "elapsedMs=120; resolved=…; connected=…; IOException; reset", so
		// the event and the log carry the same text.
		val message = "elapsedMs=${System.currentTimeMillis() - startedAt}; resolved=${resolvedAddresses.element}; connected=${connectedAddress.element}; $detail"
		Log.w("SecureWebView", "HTTPDNS request $code host=${hostOf(url)} $message")
		emit(callback, sessionId, "HTTPDNS_REQUEST_ERROR", code, hostOf(url), request.isForMainFrame, url, message)
	}

	/**
	 * Synchronized, so HttpDns.init and the client build run only once here, even when requests
	 * race. That first call uses the application context.
	 */
	@Synchronized
	private fun httpClient(context: Context): OkHttpClient = httpClient ?: run {
		HttpDns.init(SecureAndroidWebViewHttpDnsDepend(context.applicationContext))
		OkHttpClient.Builder().dns(HttpDnsLookup()).build().also { httpClient = it }
	}

	private fun parseOrigins(json: String): Set<String> {
		val array = JSONArray(json)
		return (0 until array.length()).map { array.getString(it).trim().lowercase().removeSuffix("/") }.toSet()
	}

	/**
	 * The result is truncated, not rounded. For example, 3 dp at density 2.75 is 8.25, which gives
	 * 8 px.
	 */
	private fun dp(context: Context, value: Number): Int = (value.toFloat() * context.resources.displayMetrics.density).toInt()
}
