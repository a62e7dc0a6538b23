/*
 * OSS stand-in (the storage service cannot be had here): a small HTTP server on this machine for one
 * bucket that answers what the OSS SDK's uploads ask: PUT object, multipart upload (initiate, upload
 * part, complete, abort), the STS security token check, and OSS XML errors. A request with the
 * x-oss-callback header has its callback body posted to the callback URL, and that reply is the answer.
 * Give its url() as the credential's endpoint.
 */
package ossstandin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

class OssStandInServer(private val bucket: String, private val securityToken: String) : AutoCloseable {
	private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
	private val objects = ConcurrentHashMap<String, ByteArray>()
	private val uploads = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()

	/** One request a connection: read it, answer it, close. Header names keep their case. */
	private class HttpExchange(private val socket: Socket) {
		val requestMethod: String
		val requestURI: URI
		val requestHeaders = linkedMapOf<String, String>()
		val requestBody: ByteArray
		val responseHeaders = linkedMapOf<String, String>()

		init {
			val input = DataInputStream(socket.getInputStream().buffered())
			val line = { generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").trimEnd('\r') }
			val requestLine = line().split(' ')
			requestMethod = requestLine[0]
			requestURI = URI(requestLine[1])
			generateSequence(line).takeWhile { it.isNotEmpty() }.forEach { requestHeaders[it.substringBefore(':').trim().lowercase()] = it.substringAfter(':').trim() }
			requestBody = ByteArray(requestHeaders["content-length"]?.toInt() ?: 0).also { input.readFully(it) }
		}

		fun header(name: String) = requestHeaders[name.lowercase()]

		fun send(status: Int, body: ByteArray) {
			val head = StringBuilder("HTTP/1.1 $status ${if (status < 300) "OK" else "Error"}\r\n")
			responseHeaders.forEach { (name, value) -> head.append("$name: $value\r\n") }
			head.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
			socket.getOutputStream().apply { write(head.toString().toByteArray()); write(body); flush() }
		}
	}

	init {
		Thread {
			while (!server.isClosed) {
				val socket = runCatching { server.accept() }.getOrNull() ?: break
				Thread { socket.use { handle(HttpExchange(it)) } }.start()
			}
		}.apply { isDaemon = true }.start()
	}

	fun url(): String = "http://127.0.0.1:${server.localPort}"

	fun objectBytes(key: String): ByteArray? = objects[key]

	override fun close() = server.close()

	private fun handle(exchange: HttpExchange) {
		val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").removePrefix("/")
		// Path style (http://host/bucket/key) unless the host names the bucket.
		val hostNamesBucket = (exchange.header("Host") ?: "").startsWith("$bucket.")
		val key = if (!hostNamesBucket && path.startsWith("$bucket/")) path.removePrefix("$bucket/") else path
		val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
			.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
		val body = exchange.requestBody
		// Only the x-oss-security-token header is compared here. The Authorization signature is
		// never checked, unlike OSS, which rejects a request whose signature does not match.
		if (exchange.header("x-oss-security-token") != securityToken) {
			return error(exchange, 403, "InvalidAccessKeyId", "The security token you provided is invalid.")
		}
		val uploadId = query["uploadId"]
		when {
			exchange.requestMethod == "POST" && "uploads" in query -> {
				val id = UUID.randomUUID().toString().replace("-", "").uppercase()
				uploads[id] = ConcurrentHashMap()
				xml(exchange, "<InitiateMultipartUploadResult><Bucket>$bucket</Bucket><Key>$key</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>")
			}
			uploadId != null && uploads[uploadId] == null ->
				error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.")
			exchange.requestMethod == "PUT" && uploadId != null -> {
				// A part number that is missing is stored as part 0, and none is range-checked,
				// unlike OSS, which accepts part numbers only from 1 to 10000.
				uploads.getValue(uploadId)[query["partNumber"]?.toInt() ?: 0] = body
				respond(exchange, 200, ByteArray(0), etag(body))
			}
			exchange.requestMethod == "POST" && uploadId != null -> {
				val parts = uploads.getValue(uploadId)
				// Only the listed part numbers are read. Their ETags are not compared, and their
				// order is not checked, unlike OSS, which rejects wrong ETags and out-of-order
				// parts.
				val numbers = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(String(body)).map { it.groupValues[1].toInt() }.toList()
				if (numbers.any { !parts.containsKey(it) }) return error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.")
				val assembled = ByteArrayOutputStream().also { out -> numbers.forEach { out.write(parts.getValue(it)) } }.toByteArray()
				uploads.remove(uploadId)
				// The ETag here is the MD5 of the whole assembled object, unlike OSS, whose
				// multipart ETag is not the content MD5.
				store(exchange, key, assembled, "<CompleteMultipartUploadResult><Bucket>$bucket</Bucket><Key>$key</Key><ETag>${etag(assembled)}</ETag></CompleteMultipartUploadResult>")
			}
			exchange.requestMethod == "DELETE" && uploadId != null -> {
				uploads.remove(uploadId)
				respond(exchange, 204, ByteArray(0))
			}
			// A Content-MD5 header is ignored, unlike OSS, which rejects a body whose digest does
			// not match it.
			exchange.requestMethod == "PUT" -> store(exchange, key, body, "")
			else -> error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.")
		}
	}

	private fun store(exchange: HttpExchange, key: String, bytes: ByteArray, reply: String) {
		objects[key] = bytes
		val callback = exchange.header("x-oss-callback")
			?: return if (reply.isEmpty()) respond(exchange, 200, ByteArray(0), etag(bytes)) else xml(exchange, reply)
		val params = JSONObject(String(Base64.getDecoder().decode(callback)))
		val vars = exchange.header("x-oss-callback-var")
			?.let { JSONObject(String(Base64.getDecoder().decode(it))) } ?: JSONObject()
		val values = mapOf("bucket" to bucket, "object" to key, "etag" to etag(bytes).trim('"'), "size" to bytes.size.toString(),
			"mimeType" to (exchange.header("Content-Type") ?: "")) +
			vars.keys().asSequence().associateWith { vars.getString(it) }
		val callbackBody = Regex("\\$\\{([^}]+)}").replace(params.optString("callbackBody")) { values[it.groupValues[1]] ?: "" }
		val connection = URL(params.getString("callbackUrl")).openConnection() as HttpURLConnection
		try {
			connection.requestMethod = "POST"
			connection.doOutput = true
			connection.setRequestProperty("Content-Type", params.optString("callbackBodyType", "application/x-www-form-urlencoded"))
			params.optString("callbackHost").takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("Host", it) }
			connection.outputStream.use { it.write(callbackBody.toByteArray()) }
			if (connection.responseCode != 200) {
				return error(exchange, 203, "CallbackFailed", "Response body is not valid json format.")
			}
			respond(exchange, 200, connection.inputStream.readBytes(), etag(bytes), "application/json")
		} finally {
			connection.disconnect()
		}
	}

	private fun etag(bytes: ByteArray) = "\"" + MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) } + "\""

	private fun xml(exchange: HttpExchange, body: String) =
		respond(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$body").toByteArray(), null, "application/xml")

	private fun error(exchange: HttpExchange, status: Int, code: String, message: String) {
		val requestId = UUID.randomUUID().toString()
		val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>$code</Code><Message>$message</Message>" +
			"<RequestId>$requestId</RequestId><HostId>127.0.0.1</HostId></Error>"
		respond(exchange, status, body.toByteArray(), null, "application/xml", requestId)
	}

	private fun respond(exchange: HttpExchange, status: Int, body: ByteArray, etag: String? = null, type: String? = null,
		requestId: String = UUID.randomUUID().toString()) {
		exchange.responseHeaders["x-oss-request-id"] = requestId
		etag?.let { exchange.responseHeaders["ETag"] = it }
		type?.let { exchange.responseHeaders["Content-Type"] = it }
		exchange.send(status, body)
	}
}
