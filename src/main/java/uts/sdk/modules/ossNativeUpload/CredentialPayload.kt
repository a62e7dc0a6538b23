/*
 * Holds temporary storage access keys, security token, bucket, endpoint and region as one
 * immutable value.
 */
package uts.sdk.modules.ossNativeUpload

internal data class CredentialPayload(
  val accessKeyId: String,
  val accessKeySecret: String,
  val securityToken: String,
  val bucket: String,
  val endPoint: String,
  val region: String
)
