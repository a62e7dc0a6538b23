/*
 * Tracks upload tasks by id: it parses a JSON options string, starts the upload through an
 * UploadPerformer, and sends progress, success, error and cancel events to one event sink on the
 * main thread. A task stays in taskMap from createTask until it succeeds, fails or is canceled.
 * Every callback checks that the map still holds that exact task object, so a replaced or canceled
 * task emits nothing more. Reusing a task id cancels the earlier task first. taskLock guards the
 * map and each task's progress-throttling fields.
 */
package uts.sdk.modules.ossNativeUpload

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.toString_number_nullable
import org.json.JSONObject

internal class AndroidUploadManager(
	private val uploadPerformer: UploadPerformer = AndroidOssUploadPerformer()
) {
	private val taskLock = Any()
	private val mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Keyed by taskId; comparing the stored object by identity decides whether a task may still
	 * emit events.
	 */
	private val taskMap = linkedMapOf<String, UploadTaskState>()

	/**
	 * Each posted event reads the sink only when it runs, so changing the sink also affects events
	 * already queued.
	 */
	@Volatile
	private var eventSink: AndroidUploadEventSink? = null

	fun setEventSink(callback: AndroidUploadEventSink?) {
		eventSink = callback
	}

	fun createTask(optionsJson: String) {
		val parseResult = runCatching { parseTaskOptions(optionsJson) }
		val parseException = parseResult.exceptionOrNull()
		if (parseException != null) {
			// MissingFileException maps to FILE_NOT_FOUND; any other parse failure (bad JSON,
			// missing taskId, objectKey or credential, unsupported uploadMode) maps to
			// INVALID_PARAM.
			val errorCode = if (parseException is MissingFileException) UploadNativeErrorCodes.FILE_NOT_FOUND else UploadNativeErrorCodes.INVALID_PARAM
			// If the JSON itself cannot be parsed, the error event carries an empty task id.
			emitError(readTaskIdSafely(optionsJson), errorCode, parseException.message ?: "invalid upload task")
			return
		}
		val task = UploadTaskState(parseResult.getOrThrow())
		// put returns any task already stored under the same id, which the new task replaces.
		val previousTask = synchronized(taskLock) {
			taskMap.put(task.options.taskId, task)
		}
		// The replaced task is no longer in the map, so isTaskActive rejects its late callbacks.
		if (previousTask != null) {
			previousTask.canceled = true
			previousTask.uploadHandle?.cancel()
			emitCanceled(previousTask.options.taskId)
		}
		// The task is already in the map here, so finishWithError removes it and emits the error.
		if (!isCredentialValid(task.options.credential)) {
			finishWithError(task, UploadNativeErrorCodes.CREDENTIAL_INVALID, "credential payload is invalid")
			return
		}
		startSdkUpload(task, task.options.credential)
	}

	fun cancelTask(taskId: String) {
		if (taskId.isBlank()) {
			return
		}
		val task = synchronized(taskLock) {
			taskMap.remove(taskId)
		} ?: return
		task.canceled = true
		emitCanceled(taskId)
		val uploadHandle = task.uploadHandle ?: return
		// The cancel event is sent before the handle is canceled, and cancel runs off the calling
		// thread with its exceptions swallowed; if the handle is not stored yet, the canceled
		// check in startSdkUpload stops it.
		Thread {
			runCatching { uploadHandle.cancel() }
		}.start()
	}

	private fun startSdkUpload(task: UploadTaskState, credential: CredentialPayload) {
		if (!isTaskActive(task)) {
			return
		}
		// This first 0.0 event skips the throttle.
		emitProgress(task.options.taskId, 0.0, UploadStages.UPLOADING)
		val startResult = runCatching {
			uploadPerformer.start(
				UploadExecutionInput(
					task.options.taskId,
					task.options.uploadMode,
					task.options.objectKey,
					task.options.uploadSource,
					task.options.contentType,
					credential,
					task.options.callback
				),
				object : UploadExecutionCallback {
					override fun onProgress(progress: Double) {
						if (shouldEmitProgress(task, progress, UploadStages.UPLOADING)) {
							emitProgress(task.options.taskId, progress, UploadStages.UPLOADING)
						}
					}

					override fun onSuccess(url: String) {
						if (!isTaskActive(task)) {
							return
						}
						// A final 1.0 "completing" event comes before success, but
						// finishWithSuccess still sends nothing if the task was removed in
						// between.
						emitProgress(task.options.taskId, 1.0, UploadStages.COMPLETING)
						finishWithSuccess(task, url)
					}

					override fun onError(code: String, message: String) {
						if (!isTaskActive(task)) {
							return
						}
						finishWithError(task, code, message)
					}
				}
			)
		}
		val startError = startResult.exceptionOrNull()
		if (startError != null) {
			finishWithError(task, UploadNativeErrorCodes.UPLOAD_START_FAILED, startError.message ?: "failed to start upload")
			return
		}
		val uploadHandle = startResult.getOrThrow()
		// cancelTask may run while start is in progress, before the handle is stored, so the
		// handle is canceled here instead.
		if (task.canceled) {
			uploadHandle.cancel()
			return
		}
		task.uploadHandle = uploadHandle
	}

	private fun finishWithSuccess(task: UploadTaskState, url: String) {
		// Only the caller that still finds this exact task in the map removes it and emits. If
		// cancelTask has already removed the task, nothing is sent.
		val shouldEmit = synchronized(taskLock) {
			if (taskMap[task.options.taskId] === task) {
				taskMap.remove(task.options.taskId)
				true
			} else {
				false
			}
		}
		if (shouldEmit) {
			emitSuccess(task.options.taskId, url)
		}
	}

	private fun finishWithError(task: UploadTaskState, code: String, message: String) {
		val shouldEmit = synchronized(taskLock) {
			if (taskMap[task.options.taskId] === task) {
				taskMap.remove(task.options.taskId)
				true
			} else {
				false
			}
		}
		if (shouldEmit) {
			// Any code outside the known set is reported as INTERNAL_ERROR.
			emitError(task.options.taskId, normalizeErrorCode(code), message)
		}
	}

	private fun isTaskActive(task: UploadTaskState): Boolean {
		val taskInMap = synchronized(taskLock) {
			taskMap[task.options.taskId]
		}
		// Both checks are needed: a task can be replaced in the map, and cancelTask removes it and
		// sets canceled.
		return taskInMap === task && !task.canceled
	}

	// Intermediate progress is throttled by time and by change in value.
	private fun shouldEmitProgress(task: UploadTaskState, progress: Double, stage: String): Boolean {
		val safeProgress = progress.coerceIn(0.0, 1.0)
		// The "completing" stage and progress at 0 or 1 skip the throttle and do not update the
		// last-emitted fields.
		if (stage == UploadStages.COMPLETING || safeProgress <= 0.0 || safeProgress >= 1.0) {
			return isTaskActive(task)
		}
		val now = System.currentTimeMillis()
		return synchronized(taskLock) {
			val activeTask = taskMap[task.options.taskId]
			if (activeTask !== task || task.canceled) {
				return@synchronized false
			}
			// A negative lastProgressValue means nothing has been emitted yet. Example: after 0.40
			// at t=1000, a value of 0.405 at t=1100 is dropped (delta 0.005, 100 ms), but 0.41 is
			// emitted.
			val shouldEmit = if (task.lastProgressValue < 0.0) {
				true
			} else {
				val reachedTimeThreshold = now - task.lastProgressEmitAtMs >= PROGRESS_EMIT_MIN_INTERVAL_MS
				val reachedPercentThreshold = safeProgress - task.lastProgressValue >= PROGRESS_EMIT_MIN_DELTA
				reachedTimeThreshold || reachedPercentThreshold
			}
			if (!shouldEmit) {
				return@synchronized false
			}
			task.lastProgressEmitAtMs = now
			task.lastProgressValue = safeProgress
			true
		}
	}

	private fun emitProgress(taskId: String, progress: Double, stage: String) {
		dispatchOnMainThread {
			// Clamped again because the start and completion events bypass shouldEmitProgress.
			eventSink?.onProgress(taskId, progress.coerceIn(0.0, 1.0), stage)
		}
	}

	private fun emitSuccess(taskId: String, url: String) {
		dispatchOnMainThread {
			eventSink?.onSuccess(taskId, url)
		}
	}

	private fun emitError(taskId: String, code: String, message: String) {
		dispatchOnMainThread {
			eventSink?.onError(taskId, code, message)
		}
	}

	private fun emitCanceled(taskId: String) {
		dispatchOnMainThread {
			eventSink?.onCanceled(taskId)
		}
	}

	private fun dispatchOnMainThread(action: () -> Unit) {
		// On the main thread the event runs at once; from other threads it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action()
			return
		}
		mainHandler.post(action)
	}

	private fun parseTaskOptions(optionsJson: String): UploadTaskOptions {
		val root = JSONObject(optionsJson)
		val taskId = root.optString("taskId").trim()
		val rawFilePath = root.optString("filePath").trim()
		val uploadMode = normalizeUploadMode(root.optString("uploadMode").trim())
		val objectKey = root.optString("objectKey").trim()
		val contentType = root.optString("contentType").trim()
		// The credential object is required, and its absence is caught before the taskId and
		// objectKey checks.
		val credentialJson = root.optJSONObject("credential") ?: throw IllegalArgumentException("missing credential")
		require(taskId.isNotEmpty()) { "missing taskId" }
		require(objectKey.isNotEmpty()) { "missing objectKey" }
		val credential = parseCredentialPayload(credentialJson)
		// A top-level callback object takes precedence over one nested inside credential.
		val callbackJson = root.optJSONObject("callback") ?: credentialJson.optJSONObject("callback")
		val callback = callbackJson?.let { parseCredentialCallbackPayload(it) }

		return UploadTaskOptions(
			taskId = taskId,
			uploadMode = uploadMode,
			objectKey = objectKey,
			uploadSource = resolveUploadSource(rawFilePath),
			contentType = contentType,
			credential = credential,
			callback = callback
		)
	}

	private fun readTaskIdSafely(optionsJson: String): String = runCatching {
		val root = JSONObject(optionsJson)
		root.optString("taskId").trim()
	}.getOrDefault("")

	/**
	 * region is not checked; the other five fields must not be blank.
	 */
	private fun isCredentialValid(credential: CredentialPayload): Boolean {
		return credential.accessKeyId.isNotBlank()
			&& credential.accessKeySecret.isNotBlank()
			&& credential.securityToken.isNotBlank()
			&& credential.bucket.isNotBlank()
			&& credential.endPoint.isNotBlank()
	}

	private fun normalizeUploadMode(uploadMode: String): String {
		if (uploadMode == UploadModes.PUT_OBJECT || uploadMode == UploadModes.MULTIPART) {
			return uploadMode
		}
		throw IllegalArgumentException("unsupported uploadMode: $uploadMode")
	}

	private fun parseCredentialPayload(credentialJson: JSONObject): CredentialPayload {
		// The "endpoint" key is preferred, with "endPoint" as the fallback.
		val endpoint = credentialJson.optString("endpoint").trim().ifBlank {
			credentialJson.optString("endPoint").trim()
		}
		return CredentialPayload(
			accessKeyId = credentialJson.optString("accessKeyId").trim(),
			accessKeySecret = credentialJson.optString("accessKeySecret").trim(),
			securityToken = credentialJson.optString("securityToken").trim(),
			bucket = credentialJson.optString("bucket").trim(),
			endPoint = endpoint,
			region = credentialJson.optString("region").trim()
		)
	}

	private fun parseCredentialCallbackPayload(callbackJson: JSONObject): CredentialCallbackPayload? {
		val callbackUrl = callbackJson.optString("callbackUrl").trim()
		// Without a callbackUrl the whole callback is dropped.
		if (callbackUrl.isEmpty()) {
			return null
		}

		val callbackVarJson = callbackJson.optJSONObject("callbackVar")
		val callbackVar = linkedMapOf<String, String>()
		if (callbackVarJson != null) {
			val keys = callbackVarJson.keys()
			while (keys.hasNext()) {
				val key = keys.next()
				// Each value is turned into a string with toString_number_nullable(10); a null
				// result becomes "".
				callbackVar[key] = callbackVarJson.opt(key)?.toString_number_nullable(10) ?: ""
			}
		}

		return CredentialCallbackPayload(
			callbackUrl = callbackUrl,
			callbackHost = callbackJson.optString("callbackHost").trim().ifBlank { null },
			callbackBody = callbackJson.optString("callbackBody").trim(),
			// Falls back to the misspelled key "calbackBodyType" as well.
			callbackBodyType = callbackJson.optString("callbackBodyType").trim().ifBlank {
				callbackJson.optString("calbackBodyType").trim()
			},
			callbackVar = callbackVar
		)
	}

	private fun normalizeErrorCode(code: String): String {
		return when (code) {
			"FILE_NOT_FOUND", "INVALID_PARAM", "CREDENTIAL_REQUEST_FAILED",
			"CREDENTIAL_INVALID", "UPLOAD_START_FAILED", "UPLOAD_FAILED", "INTERNAL_ERROR" -> code
			else -> "INTERNAL_ERROR"
		}
	}

	private companion object {
		/**
		 * Progress must rise by at least 1% or 200 ms must pass between throttled events.
		 */
		const val PROGRESS_EMIT_MIN_DELTA = 0.01
		const val PROGRESS_EMIT_MIN_INTERVAL_MS = 200L
	}
}
