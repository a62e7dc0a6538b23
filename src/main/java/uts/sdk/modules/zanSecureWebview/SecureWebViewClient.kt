/*
 * Enforces the WebView's navigation policy and reports the page lifecycle to the session and
 * callback. shouldInterceptRequest blocks disallowed main-frame and POST loads and routes HTTPS
 * GETs through the HTTPDNS client. shouldOverrideUrlLoading hands listed external schemes to other
 * apps. onPageStarted and onPageFinished share the Session state: bridge token, progress, SPA
 * history and back-navigation flags. SSL, load and HTTP errors are sorted into categories and
 * emitted, and progress is hidden when the main document failed.
 */
package uts.sdk.modules.zanSecureWebview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import io.dcloud.uts.toString

import java.io.ByteArrayInputStream

import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.ALLOWED_EXTERNAL_SCHEMES
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.Session
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.URL_MONITOR_SCRIPT
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.emit
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.emitNavigation
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.forwardGetWithHttpDns
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.hideProgress
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.historyKey
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.hostOf
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.isAllowedHttpsUrl
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.isAllowedOrigin
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.legacyCompatibilityShim
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.newLegacyBridgeToken
import uts.sdk.modules.zanSecureWebview.SecureAndroidWebView.updateProgress

class SecureWebViewClient(
    private val navigationOrigins: Set<String>,
    private val callback: SecureAndroidWebViewCallback,
    private val sessionId: String,
    private val session: Session,
    private val bridgeOrigins: Set<String>
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val scheme = request.url.scheme?.lowercase() ?: ""
        val url = request.url.toString()
        val httpSchemes = setOf("http", "https")
        // Main-frame http or https loads that fail isAllowedHttpsUrl are answered with an empty
        // 403, while non-HTTP schemes are not checked here.
        val mainFrameBlock = request.isForMainFrame && scheme in httpSchemes && !isAllowedHttpsUrl(url, navigationOrigins)
        // Subresource requests are blocked only for POST, so a disallowed GET subresource is not
        // blocked here.
        val postSubrequestBlock = !request.isForMainFrame && request.method.equals("POST", true) &&
            scheme in httpSchemes && !isAllowedHttpsUrl(url, navigationOrigins)
        if (mainFrameBlock || postSubrequestBlock) {
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked by WebView policy",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0))
            )
        }
        // HTTPS GET requests are fetched through the HTTPDNS-backed client.
        return if (request.method.equals("GET", true) && scheme == "https") {
            forwardGetWithHttpDns(view.context, request, callback, sessionId)
        } else {
            // Other methods and schemes return null, which lets the WebView load them itself.
            null
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val scheme = request.url.scheme?.lowercase() ?: ""
        // Listed external schemes in the main frame are opened with an ACTION_VIEW intent and
        // always consumed. When no app handles them, EXTERNAL_LINK_FAILED is emitted instead.
        if (request.isForMainFrame && scheme in ALLOWED_EXTERNAL_SCHEMES) {
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (error: Throwable) {
                emit(
                    callback,
                    sessionId,
                    "EXTERNAL_LINK_FAILED",
                    "HANDLER_UNAVAILABLE",
                    hostOf(url),
                    true
                )
            }
            return true
        }
        // Returning true cancels the load, so any URL that fails isAllowedHttpsUrl never
        // navigates. Subframe links with external schemes also end up here.
        return !isAllowedHttpsUrl(url, navigationOrigins)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // A disallowed page is stopped before any session state or event is touched.
        if (!isAllowedHttpsUrl(url, navigationOrigins)) {
            hideProgress(session)
            view.stopLoading()
            return
        }
        if (session.bridgeMode == "legacy-interface") {
            // The token is cleared first so a page outside bridgeOrigins never keeps the previous
            // page's token.
            session.legacyBridgeToken = ""
            if (isAllowedOrigin(url, bridgeOrigins)) {
                session.legacyBridgeToken = newLegacyBridgeToken()
                // The shim and URL monitor are injected at page start and again in onPageFinished
                // with the same token.
                view.evaluateJavascript(legacyCompatibilityShim(session.legacyBridgeToken), null)
                view.evaluateJavascript(URL_MONITOR_SCRIPT, null)
            }
        }
        updateProgress(session, 8)
        // A new document resets SPA history to just this URL at index 0, under the history list's
        // lock.
        synchronized(session.spaHistory) {
            session.spaHistory.clear()
            session.spaHistory.add(historyKey(url))
            session.spaHistoryIndex = 0
        }
        session.documentCanGoBack = view.canGoBack()
        emitNavigation(callback, sessionId, "PAGE_STARTED", "", url, true)
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (session.bridgeMode == "legacy-interface" && isAllowedOrigin(url, bridgeOrigins)) {
            view.evaluateJavascript(legacyCompatibilityShim(session.legacyBridgeToken), null)
            view.evaluateJavascript(URL_MONITOR_SCRIPT, null)
        }
        updateProgress(session, 100)
        // The first finished page whose path is not /ucenter/loading clears history. When the
        // loading page finishes, the flag stays set; when /home then finishes, history is cleared
        // and no back entry is reported.
        if (session.skipInitialLoadingHistory && (Uri.parse(url).path ?: "") != "/ucenter/loading") {
            view.clearHistory()
            session.skipInitialLoadingHistory = false
            session.documentCanGoBack = false
        } else {
            session.documentCanGoBack = view.canGoBack()
        }
        // A finished page ends any pending back navigation.
        session.backInProgress = false
        emitNavigation(callback, sessionId, "PAGE_FINISHED", "", url, true)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        session.documentCanGoBack = view.canGoBack()
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error is rejected, and no path here lets the load proceed.
        handler.cancel()
        val failedUri = Uri.parse(error.url)
        val currentUri = Uri.parse(view.url ?: "")
        // The failure concerns the current document when host and path match.
        val currentDocumentFailed = failedUri.host.equals(currentUri.host, true)
            && (failedUri.path.orEmpty().ifEmpty { "/" }) == (currentUri.path.orEmpty().ifEmpty { "/" })
        if (currentDocumentFailed) {
            hideProgress(session)
        }
        emit(callback, sessionId, "SSL_ERROR", "CERTIFICATE_REJECTED", hostOf(error.url), currentDocumentFailed, error.url, "primaryError=${error.primaryError}; $error")
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // A handshake failure is categorised SSL_ERROR even in a subframe, while progress is
        // hidden only for main-frame failures.
        val sslError = error.errorCode == ERROR_FAILED_SSL_HANDSHAKE
        if (request.isForMainFrame) {
            hideProgress(session)
        }
        val category = when {
            sslError -> "SSL_ERROR"
            request.isForMainFrame -> "LOAD_ERROR"
            else -> "SUBFRAME_LOAD_ERROR"
        }
        emit(
            callback,
            sessionId,
            category,
            error.errorCode.toString(),
            hostOf(request.url.toString()),
            request.isForMainFrame,
            request.url.toString(),
            error.description.toString(10)
        )
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // Only main-frame responses with status 400 or above are treated as errors, and failed
        // subresources are ignored.
        if (!request.isForMainFrame || response.statusCode < 400) return
        hideProgress(session)
        emit(callback, sessionId, "HTTP_ERROR", response.statusCode.toString(), hostOf(request.url.toString()), true, request.url.toString(), response.reasonPhrase)
    }
}
