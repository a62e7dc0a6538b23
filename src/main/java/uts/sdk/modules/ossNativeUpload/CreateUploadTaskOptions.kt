/*
 * Typed options for creating an upload task. Every field except callback and batch is marked
 * JsonNotNull and has no default. Several names match the JSON keys that parseTaskOptions reads.
 */
package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CreateUploadTaskOptions(
	@JsonNotNull
	open var taskId: String,
	@JsonNotNull
	open var mediaType: String,
	@JsonNotNull
	open var uploadMode: String,
	@JsonNotNull
	open var filePath: String,
	@JsonNotNull
	open var objectKey: String,
	@JsonNotNull
	open var fileName: String,
	@JsonNotNull
	open var fileSize: Number,
	@JsonNotNull
	open var contentType: String,
	@JsonNotNull
	open var credential: UploadCredential,
	open var callback: UploadCallback? = null,
	open var batch: UploadBatchContext? = null,
) : UTSObject()
