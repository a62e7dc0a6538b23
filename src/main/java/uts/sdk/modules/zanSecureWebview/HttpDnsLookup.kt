/*
 * Resolves hostnames for OkHttp through the HTTPDNS SDK. It falls back to the system resolver when
 * the SDK throws, returns nothing, or returns an address that cannot be parsed. Each fallback
 * shows a warning, and so does each answer from a non-HTTPDNS source.
 */
package uts.sdk.modules.zanSecureWebview

import com.bytedancehttpdns.httpdns.DnsResult
import com.bytedancehttpdns.httpdns.HttpDns

import java.net.InetAddress
import java.util.ArrayList

import okhttp3.Dns

class HttpDnsLookup : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        var result: DnsResult? = null
        var error = ""
        try {
            result = HttpDns.getService().getHttpDnsResultForHostSyncBlock(hostname)
        } catch (exception: Throwable) {
            error = exception.javaClass.simpleName
        }
        if (result != null && (!result.ipv4List.isEmpty() || !result.ipv6List.isEmpty())) {
            try {
                val addresses = ArrayList<InetAddress>(result.ipv4List.size + result.ipv6List.size)
                // IPv6 addresses are added before IPv4 ones, so they come first in the returned
                // list.
                for (ip in result.ipv6List) addresses.add(InetAddress.getByName(ip))
                for (ip in result.ipv4List) addresses.add(InetAddress.getByName(ip))
                val source = result.source.toString()
                // A source without the HTTPDNS_ prefix triggers a warning, but its addresses are
                // still used.
                if (!source.startsWith("HTTPDNS_")) {
                    SecureAndroidWebView.showHttpDnsFallbackWarning(hostname, "SDK source=$source")
                }
                return addresses
            } catch (exception: Throwable) {
                // One bad address discards the whole answer and falls through to the system
                // resolver below.
                error = "INVALID_IP_${exception.javaClass.simpleName}"
            }
        }
        // No usable HTTPDNS answer: warn and fall back to the system resolver.
        val source = result?.source?.toString() ?: if (error.isBlank()) "NO_RESULT" else "SDK_ERROR"
        val reason = when {
            error.isNotBlank() -> "error=$error"
            result != null -> "SDK returned no IP addresses"
            else -> "SDK returned no DNS result"
        }
        SecureAndroidWebView.showHttpDnsFallbackWarning(hostname, "$reason; source=$source")
        return Dns.SYSTEM.lookup(hostname)
    }
}
