/*
 * Turns each native JSON event string into a SecureWebViewEvent and hands it to the options'
 * onEvent handler. Malformed JSON produces an ERROR event with code INVALID_NATIVE_EVENT instead.
 * Exceptions thrown by the handler are logged and not rethrown.
 */
package uts.sdk.modules.zanSecureWebview

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uO

open class WebViewCallback(private var options: SecureWebViewOpenOptions) : SecureAndroidWebViewCallback {
    override fun onEvent(sessionId: String, eventJson: String) {
        var raw: UTSJSONObject
        try {
            raw = JSON.parse(eventJson) as UTSJSONObject
        } catch (e: Throwable) {
            console.error("[SecureWebView] invalid native event JSON", _uO("error" to e.toString()))
            options.onEvent(SecureWebViewEvent(type = "ERROR", code = "INVALID_NATIVE_EVENT"))
            return
        }
        val evt = SecureWebViewEvent(type = raw["type"] as String, sessionId = sessionId)
        // Optional fields are copied only when present, so absent keys leave them null.
        if (raw["requestId"] != null) {
            evt.requestId = raw["requestId"] as String
        }
        if (raw["data"] != null) {
            // Data is copied without a cast, so it keeps whatever type the parser produced, such
            // as a number for PROGRESS or an array of resources for WEB_PERMISSION_REQUEST.
            evt.data = raw["data"]
        }
        if (raw["url"] != null) {
            evt.url = raw["url"] as String
        }
        if (raw["host"] != null) {
            evt.host = raw["host"] as String
        }
        if (raw["code"] != null) {
            evt.code = raw["code"] as String
        }
        if (raw["message"] != null) {
            evt.message = raw["message"] as String
        }
        if (raw["mainFrame"] != null) {
            evt.mainFrame = raw["mainFrame"] as Boolean
        }
        // The handler runs in its own try block, so an error in script code is logged with the
        // event type instead of reaching the native caller.
        try {
            options.onEvent(evt)
        } catch (e: Throwable) {
            console.error("[SecureWebView] native event handler failed", _uO("type" to raw["type"], "error" to e.toString()))
        }
    }
}
