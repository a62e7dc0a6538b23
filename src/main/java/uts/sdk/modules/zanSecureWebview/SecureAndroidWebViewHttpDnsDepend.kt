/*
 * Supplies the HTTPDNS SDK with its configuration: the account ID and secret key read from
 * SecureAndroidWebView, no preload domains, no app ID, and permanent rather than temporary
 * authentication.
 */
package uts.sdk.modules.zanSecureWebview

import android.content.Context

import com.bytedancehttpdns.httpdns.IHttpDnsDepend

class SecureAndroidWebViewHttpDnsDepend(private val appContext: Context?) : IHttpDnsDepend {
    override fun getHttpdnsAccountID(): String = SecureAndroidWebView.httpDnsServiceId
    override fun getHttpdnsSecretKey(): String? = SecureAndroidWebView.httpDnsSecretKey
    override fun getPreloadDomains(): Array<String> = arrayOf()
    override fun getAppId(): String? = null
    /**
     * Requires a non-null context, because a null one throws here.
     */
    override fun getContext(): Context = appContext!!
    override fun getHttpdnsTemporaryKeyTimeStamp(): Long = 0
    override fun isTemporaryAuthentication(): Boolean = false
}
