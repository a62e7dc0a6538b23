/*
 * JSON-object form of the open options with the handler held as a UTSCallback; its lateinit fields
 * throw if read before being set.
 */
package uts.sdk.modules.zanSecureWebview

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SecureWebViewOpenOptionsJSONObject : UTSJSONObject() {
    lateinit var url: String

    var userAgent: String? = null

    lateinit var navigationOrigins: UTSArray<String>

    lateinit var bridgeOrigins: UTSArray<String>

    lateinit var bridgeMode: String

    lateinit var onEvent: UTSCallback
}
