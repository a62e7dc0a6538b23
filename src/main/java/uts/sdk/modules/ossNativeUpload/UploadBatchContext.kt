/*
 * Places a task within a batch: the group name, its index and the total count, none of them null.
 */
package uts.sdk.modules.ossNativeUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UploadBatchContext(
  @field:JsonNotNull
  open var group: String,
  @field:JsonNotNull
  open var index: Number,
  @field:JsonNotNull
  open var total: Number
) : UTSObject()
