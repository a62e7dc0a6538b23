/*
 * Holds one set of temporary storage credentials, bucket, endpoint and region; all six strings are
 * required and annotated @JsonNotNull.
 */
package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UploadCredential (@JsonNotNull var accessKeyId: String
    , @JsonNotNull var accessKeySecret: String
    , @JsonNotNull var securityToken: String
    , @JsonNotNull var bucket: String
    , @JsonNotNull var endpoint: String
    , @JsonNotNull var region: String) : UTSObject()
