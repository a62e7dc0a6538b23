/*
 * Holds upload-task options as a UTS JSON object: the required fields are lateinit and must be set
 * before they are read, while the callback and batch settings may stay null.
 */
package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts.UTSJSONObject

open class CreateUploadTaskOptionsJSONObject : UTSJSONObject() {
    lateinit open var taskId: String
    lateinit open var mediaType: String
    lateinit open var uploadMode: String
    lateinit open var filePath: String
    lateinit open var objectKey: String
    lateinit open var fileName: String
    lateinit open var fileSize: Number
    lateinit open var contentType: String
    lateinit open var credential: UploadCredential
    open var callback: UploadCallback? = null
    open var batch: UploadBatchContext? = null
}
