/*
 * Drives the upload plug-in through its ByJs entry points against an OssStandInServer, collecting
 * every event the registered callback receives. Each test starts tasks, then awaitEnd idles the
 * main looper until the task's first non-progress event arrives. The tests then check the result
 * type, the error code, the stored object bytes or the progress values. The cases cover putObject
 * with a callback body, multipart assembly, cancel and the error codes.
 */
package uts.sdk.modules.ossNativeUpload

import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ossstandin.OssStandInServer

@RunWith(RobolectricTestRunner::class)
class UploadFileTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own server, closed in
	 * stop().
	 */
	private val server = OssStandInServer("test-bucket", "sts-token")
	/**
	 * Events from all tasks, in arrival order. Checks pick a task's events out by taskId.
	 */
	private val events = mutableListOf<UTSJSONObject>()

	@Before
	fun registerHost() {
		// The app context is set, and the event callback registered, before each test starts any
		// task. That way this instance's list receives the events.
		UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
		setUploadEventCallbackByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = events.add(args[0] as UTSJSONObject)
		})
	}

	@After
	fun stop() = server.close()

	private fun file(size: Int) = File.createTempFile("upload", ".bin").apply {
		// The byte pattern (it*31 % 251) varies along the file. A part stored out of order or
		// twice would fail the byte comparison.
		writeBytes(ByteArray(size) { (it * 31 % 251).toByte() })
		deleteOnExit()
	}

	private fun options(taskId: String, filePath: String, mode: String = "putObject", token: String = "sts-token", accessKeyId: String = "ak") =
		CreateUploadTaskOptionsJSONObject().apply {
			this.taskId = taskId
			mediaType = "file"
			uploadMode = mode
			this.filePath = filePath
			objectKey = "dir/$taskId.bin"
			fileName = "$taskId.bin"
			fileSize = 0
			contentType = "application/octet-stream"
			// The default token "sts-token" is the one the server was built with, so the upload is
			// accepted. The tests pass other values on purpose to get failures.
			credential = UploadCredential(accessKeyId, "secret", token, "test-bucket", server.url(), "local")
		}

	/** Runs the main looper until the task's last event (success, error or canceled) arrives. */
	private fun awaitEnd(taskId: String): UTSJSONObject {
		// Waits up to 30 s for the task's first event whose type is not "progress". On timeout,
		// the error lists the types seen so far.
		val deadline = System.currentTimeMillis() + 30_000
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			events.firstOrNull { it["taskId"] == taskId && it["type"] != "progress" }?.let { return it }
			Thread.sleep(20)
		}
		throw AssertionError("no end event for $taskId: ${events.map { it["type"] }}")
	}

	@Test
	fun putObjectSendsTheFileAndTheCallbackParams() {
		val callbackServer = MockWebServer()
		callbackServer.enqueue(MockResponse().setBody("{\"ok\":true}").setHeader("Content-Type", "application/json"))
		val source = file(4096)
		val taskId = uploadFileByJs(options("put", "file://" + source.path).apply {
			callback = UploadCallback(callbackServer.url("/cb").toString(), null, "bucket=\${bucket}&object=\${object}&uid=\${x:uid}",
				"application/x-www-form-urlencoded", _uO("x:uid" to 7))
		})
		val end = awaitEnd(taskId)
		assertEquals("success", end["type"])
		// The expected URL puts the bucket in front of the host and takes the port from
		// server.url().
		assertEquals("http://test-bucket.127.0.0.1:${server.url().substringAfterLast(':')}/dir/put.bin", end["url"])
		assertArrayEquals(source.readBytes(), server.objectBytes("dir/put.bin"))
		val progress = events.filter { it["taskId"] == taskId && it["type"] == "progress" }
		// Progress starts at 0.0 and ends at 1.0 in the "completing" stage.
		assertEquals(0.0, progress.first()["progress"])
		assertEquals(1.0, progress.last()["progress"])
		assertEquals("completing", progress.last()["stage"])
		assertEquals("bucket=test-bucket&object=dir/put.bin&uid=7", callbackServer.takeRequest().body.readUtf8())
		callbackServer.shutdown()
	}

	@Test
	fun multipartAssemblesThePartsInOrder() {
		// A size of 2 MiB plus 12345 bytes. The full byte comparison covers every part, including
		// the uneven tail.
		val source = file(2 * 1024 * 1024 + 12345)
		val end = awaitEnd(uploadFileByJs(options("multi", source.path, "multipart")))
		assertEquals("success", end["type"])
		assertArrayEquals(source.readBytes(), server.objectBytes("dir/multi.bin"))
	}

	@Test
	fun cancelStopsARunningUploadAndIgnoresUnknownIds() {
		// The 6 MiB multipart task is canceled right after it starts.
		val taskId = uploadFileByJs(options("cancel", file(6 * 1024 * 1024).path, "multipart"))
		cancelUploadByJs(taskId)
		cancelUploadByJs("no-such-task")
		assertEquals("canceled", awaitEnd(taskId)["type"])
		// The wait and second idle give any late event time to arrive, so the assertion can prove
		// that "canceled" is the only end event.
		Thread.sleep(1500)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf("canceled"), events.filter { it["taskId"] == taskId && it["type"] != "progress" }.map { it["type"] })
		assertTrue(events.none { it["taskId"] == "no-such-task" })
	}

	@Test
	fun errorsReachTheCallbackWithTheirCodes() {
		val path = file(10).path
		// Three forms of missing file are tested: plain path, file URI and content URI. They
		// should give FILE_NOT_FOUND. The unknown mode "chunked" should give INVALID_PARAM, a
		// blank access key CREDENTIAL_INVALID, and a token the server rejects UPLOAD_FAILED.
		val cases = mapOf(
			"missing" to options("missing", "/no/such/file.bin"),
			"missingFileUri" to options("missingFileUri", "file:///no/such/file.bin"),
			"missingContentUri" to options("missingContentUri", "content://no.such.provider/file.bin"),
			"mode" to options("mode", path, "chunked"),
			"credential" to options("credential", path, accessKeyId = " "),
			"token" to options("token", path, token = "expired"),
		)
		cases.values.forEach { uploadFileByJs(it) }
		// Malformed JSON still produces an end event. Its taskId is "", which the awaitEnd("")
		// below waits for.
		AndroidUploadNativeBridge.createTask("{not json")
		listOf("missing", "missingFileUri", "missingContentUri").forEach { assertEquals(it, "FILE_NOT_FOUND", awaitEnd(it)["errCode"]) }
		assertEquals("INVALID_PARAM", awaitEnd("mode")["errCode"])
		assertEquals("INVALID_PARAM", awaitEnd("")["errCode"])
		assertEquals("CREDENTIAL_INVALID", awaitEnd("credential")["errCode"])
		val failed = awaitEnd("token")
		assertEquals("UPLOAD_FAILED", failed["errCode"])
		// The server's errorCode has to appear in errMsg.
		assertTrue(failed["errMsg"].toString(), failed["errMsg"].toString().contains("errorCode=InvalidAccessKeyId"))
	}
}
