/*
 * Wraps an OkHttp response body so that an IOException raised while the WebView reads it is
 * reported through forwardGetWithHttpDnsReport as BODY_READ_ERROR and then rethrown unchanged. The
 * report names the exception, its cause and the response protocol.
 */
package uts.sdk.modules.zanSecureWebview

import android.webkit.WebResourceRequest

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

import kotlin.jvm.internal.Ref

import okhttp3.Response

class ReportingBodyStream(
    private val response: Response,
    private val startedAt: Long,
    private val request: WebResourceRequest,
    private val sessionId: String,
    private val resolvedAddresses: Ref.ObjectRef<String>,
    private val connectedAddress: Ref.ObjectRef<String>,
    private val callback: SecureAndroidWebViewCallback,
    stream: InputStream
) : FilterInputStream(stream) {
    /**
     * Set by the first failure, so later reads that fail again do not report a second time.
     */
    private var reported = false

    // Reports only the first read failure of the response body.
    private fun reportReadError(error: IOException) {
        if (reported) return
        reported = true
        SecureAndroidWebView.forwardGetWithHttpDnsReport(
            startedAt,
            request,
            sessionId,
            resolvedAddresses,
            connectedAddress,
            callback,
            "BODY_READ_ERROR",
            "${error.javaClass.simpleName}; cause=${error.cause?.javaClass?.simpleName ?: ""}; protocol=${response.protocol}"
        )
    }

    override fun read(): Int {
        try { return super.read() } catch (error: IOException) { reportReadError(error); throw error }
    }

    /**
     * The single-array read inherited from FilterInputStream routes through this method, so it is
     * covered too.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        try { return `in`.read(buffer, offset, length) } catch (error: IOException) { reportReadError(error); throw error }
    }
}
