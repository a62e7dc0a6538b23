/*
 * Describes the callback settings sent with an upload task. The URL, body and body type are marked
 * JsonNotNull, while the host and variables are optional.
 */
package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class UploadCallback(
  @field:JsonNotNull
  open var callbackUrl: String,
  open var callbackHost: String? = null,
  @field:JsonNotNull
  open var callbackBody: String,
  @field:JsonNotNull
  open var callbackBodyType: String,
  open var callbackVar: UTSJSONObject? = null
) : UTSObject()
