/*
 * Exposes one shared AndroidUploadManager through static methods, so callers need no instance and
 * all tasks share one map and sink.
 */
package uts.sdk.modules.ossNativeUpload

import kotlin.jvm.JvmStatic

object AndroidUploadNativeBridge {
	private val uploadManager = AndroidUploadManager()

	@JvmStatic
	fun setEventSink(callback: AndroidUploadEventSink?) {
		uploadManager.setEventSink(callback)
	}

	@JvmStatic
	fun createTask(optionsJson: String) {
		uploadManager.createTask(optionsJson)
	}

	@JvmStatic
	fun cancelTask(taskId: String) {
		uploadManager.cancelTask(taskId)
	}
}
