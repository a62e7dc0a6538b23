package uts.sdk.modules.ossNativeUpload

import android.content.Context
import android.net.Uri

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.util.Locale

internal const val MULTIPART_PART_SIZE_BYTES = 1024 * 1024L

private const val PROGRESS_EMIT_DELTA = 0.01

private const val PROGRESS_EMIT_INTERVAL_MS = 200L

internal fun getAndroidContext(): Context {
	// Prefers the current activity and falls back to the application context, throwing only when
	// both are null.
	return UTSAndroid.getUniActivity()
		?: UTSAndroid.getAppContext()
		?: throw IllegalStateException("android context is unavailable")
}

internal fun resolveUploadSource(filePath: String): UploadSource {
	val rawPath = filePath.trim()
	if (rawPath.isEmpty()) {
		throw IllegalArgumentException("missing filePath")
	}
	if (rawPath.startsWith("content://") || rawPath.startsWith("file://")) {
		val uri = Uri.parse(rawPath)
		ensureUriSourceExists(getAndroidContext(), uri)
		return UploadSource.UriFile(uri)
	}
	val file = File(rawPath)
	if (!file.exists()) {
		throw MissingFileException("file not found: $rawPath")
	}
	return UploadSource.LocalFile(rawPath)
}

private fun ensureUriSourceExists(context: Context, uri: Uri) {
	when (uri.scheme?.lowercase(Locale.ROOT)) {
		"file" -> {
			val filePath = uri.path?.trim().orEmpty()
			if (filePath.isEmpty() || !File(filePath).exists()) {
				throw MissingFileException("file not found: $uri")
			}
		}
		"content" -> {
			// The source exists if either a descriptor or a stream can be opened.
			val exists = try {
				// A null descriptor falls through to openInputStream, and use closes whichever one
				// opened; any exception counts as missing.
				context.contentResolver.openAssetFileDescriptor(uri, "r")?.use {
					true
				} ?: context.contentResolver.openInputStream(uri)?.use {
					true
				} ?: false
			} catch (error: Exception) {
				false
			}
			if (!exists) {
				throw MissingFileException("file not found: $uri")
			}
		}
		else -> throw IllegalArgumentException("unsupported file uri: $uri")
	}
}
