/*
 * Holds the upload callback settings: target URL, optional host, body, body type and variables.
 */
package uts.sdk.modules.ossNativeUpload

internal data class CredentialCallbackPayload(
  val callbackUrl: String,
  val callbackHost: String?,
  val callbackBody: String,
  val callbackBodyType: String,
  val callbackVar: Map<String, String>
)
