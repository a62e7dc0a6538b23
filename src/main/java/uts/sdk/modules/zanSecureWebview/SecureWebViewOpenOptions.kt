/*
 * Typed open options; all fields but userAgent are JsonNotNull, and WebViewCallback passes each
 * converted native event to onEvent.
 */
package uts.sdk.modules.zanSecureWebview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class SecureWebViewOpenOptions(
	@JsonNotNull
	var url: String,
	var userAgent: String? = null,
	@JsonNotNull
	var navigationOrigins: UTSArray<String>,
	@JsonNotNull
	var bridgeOrigins: UTSArray<String>,
	@JsonNotNull
	var bridgeMode: String,
	@JsonNotNull
	var onEvent: (event: SecureWebViewEvent) -> Unit
) : UTSObject()
