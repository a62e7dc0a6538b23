/*
 * Stand-in for the HTTPDNS SDK (the service cannot be had here): a small resolver that answers from
 * a setting instead of a DNS-over-HTTP server. The system property "httpdns.hosts" maps hosts to
 * addresses, as "host=ip,ip;other=ip". Like the service, it refuses to answer until it has been
 * given a depend with an account ID.
 */
package com.bytedancehttpdns.httpdns

interface IHttpDnsDepend {
	fun getHttpdnsAccountID(): String
	fun getHttpdnsSecretKey(): String?
	fun getPreloadDomains(): Array<String>
	fun getAppId(): String?
	fun getContext(): android.content.Context
	fun getHttpdnsTemporaryKeyTimeStamp(): Long
	fun isTemporaryAuthentication(): Boolean
}

enum class DnsSource { HTTPDNS_SETTING, NONE }

class DnsResult(val ipv4List: List<String>, val ipv6List: List<String>, val source: DnsSource)

class HttpDns private constructor() {
	fun getHttpDnsResultForHostSyncBlock(host: String): DnsResult {
		check(depend?.getHttpdnsAccountID()?.isNotBlank() == true) { "HTTPDNS account ID is not set" }
		val addresses = (System.getProperty("httpdns.hosts") ?: "").split(';')
			.map { it.split('=', limit = 2) }
			.firstOrNull { it.size == 2 && it[0].trim().equals(host, true) }
			?.get(1)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
			?: return DnsResult(emptyList(), emptyList(), DnsSource.NONE)
		val (ipv6, ipv4) = addresses.partition { it.contains(':') }
		return DnsResult(ipv4, ipv6, DnsSource.HTTPDNS_SETTING)
	}

	companion object {
		@Volatile
		private var depend: IHttpDnsDepend? = null
		private val service = HttpDns()

		@JvmStatic
		fun init(depend: IHttpDnsDepend) {
			this.depend = depend
		}

		@JvmStatic
		fun getService(): HttpDns = service
	}
}
