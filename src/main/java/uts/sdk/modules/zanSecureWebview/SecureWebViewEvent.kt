/*
 * Carries one web view event to script code; only type is required, and the other fields stay null
 * unless set.
 */
package uts.sdk.modules.zanSecureWebview

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SecureWebViewEvent(
	@JsonNotNull
	var type: String,
	var sessionId: String? = null,
	var requestId: String? = null,
	var data: Any? = null,
	var url: String? = null,
	var host: String? = null,
	var code: String? = null,
	var message: String? = null,
	var mainFrame: Boolean? = null
) : UTSObject()
