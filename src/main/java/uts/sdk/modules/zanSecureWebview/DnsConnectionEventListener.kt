/*
 * Records the addresses DNS returned and the address the connection actually used. Both go into
 * shared references that the request path later reads for reporting.
 */
package uts.sdk.modules.zanSecureWebview

import java.net.InetAddress

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener

class DnsConnectionEventListener(
    private val resolvedAddresses: Ref.ObjectRef<String>,
    private val connectedAddress: Ref.ObjectRef<String>
) : EventListener() {
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // Keeps at most four addresses, so six results give the first four joined by commas.
        resolvedAddresses.element = inetAddressList.take(4).joinToString(",") { it.hostAddress ?: "" }
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        connectedAddress.element = connection.route().socketAddress.address?.hostAddress ?: ""
    }
}
