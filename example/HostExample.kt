/*
 * Host example: plays the uni-app host's part and no more. Under Robolectric it creates a real
 * Activity, sets it on the UTSAndroid stand-in and calls the plug-ins' ByJs entry points as the
 * runtime would, printing each event and result. The file to upload is -Dexample.file (a generated
 * one where none is given). Run: mvn -B -q initialize && mvn -B test -Pexample
 */
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.bellador.wyh.wxapi.WXEntryActivity
import com.bellador.wyh.wxapi.WXPayEntryActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.JSON
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ossstandin.OssStandInServer
import uts.sdk.modules.ossNativeUpload.CreateUploadTaskOptionsJSONObject
import uts.sdk.modules.ossNativeUpload.UploadCredential
import uts.sdk.modules.ossNativeUpload.cancelUploadByJs
import uts.sdk.modules.ossNativeUpload.setUploadEventCallbackByJs
import uts.sdk.modules.ossNativeUpload.uploadFileByJs
import uts.sdk.modules.uniWebviewCacheCleaner.clearWebviewCacheByJs
import uts.sdk.modules.zanSecureWebview.*

@RunWith(RobolectricTestRunner::class)
class HostExample {
	// Task ids that have had an event other than "progress", that is, an end event. The upload
	// steps below poll this set to decide when a task is over.
	private val ended = mutableSetOf<String>()

	// Builds a UTSCallback that prints its label and every argument as JSON, then hands the raw
	// arguments to onCall. It always returns null to the caller.
	private fun callback(label: String, onCall: (Array<out Any?>) -> Unit = {}) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("[$label] " + args.joinToString(", ") { JSON.stringify(it) })
			onCall(args)
			return null
		}
	}

	// Idles the main looper and sleeps 20 ms in turns, so that work posted to the main thread gets
	// to run. It stops once done() is true or 30 s have passed. A timeout returns quietly, so the
	// example carries on with the next step even if a task never ended.
	private fun idleUntil(done: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 30_000
		while (!done() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
		}
	}

	@Test
	fun run() {
		// The plug-ins read the host Activity and app context from UTSAndroid, so both must be set
		// before any ByJs call. For example, openSecureWebViewByJs fails with NO_ACTIVITY when no
		// Activity is set.
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
		UTSAndroid.setAppContext(activity.applicationContext)

		// Upload: putObject, multipart, one canceled, one missing file, to the OSS stand-in.
		val source = System.getProperty("example.file")?.let(::File)
			?: File.createTempFile("example", ".bin").apply { writeBytes(ByteArray(3 * 1024 * 1024) { it.toByte() }); deleteOnExit() }
		// use closes the server when the block ends. That happens only after the idleUntil calls
		// inside have let every task finish or time out.
		OssStandInServer("example-bucket", "example-token").use { oss ->
			setUploadEventCallbackByJs(callback("upload") { args ->
				val event = args[0] as io.dcloud.uts.UTSJSONObject
				// Any type other than "progress" counts as the task's end. The tests see success,
				// error and canceled here.
				if (event["type"] != "progress") ended.add(event["taskId"] as String)
			})
			// Returns the task id from uploadFileByJs, which cancelUploadByJs needs. The
			// credential names the same bucket and token the server was built with. The tests show
			// that another token ends in UPLOAD_FAILED.
			fun upload(taskId: String, path: String, mode: String) = uploadFileByJs(CreateUploadTaskOptionsJSONObject().apply {
				this.taskId = taskId; mediaType = "file"; uploadMode = mode; filePath = path; objectKey = "example/${File(path).name}"
				fileName = File(path).name; fileSize = File(path).length(); contentType = "application/octet-stream"
				credential = UploadCredential("example-ak", "example-secret", "example-token", "example-bucket", oss.url(), "local")
			})
			// putObject and multipart run one after the other. Each waits for its own end event
			// before the next one starts.
			for ((taskId, mode) in listOf("put" to "putObject", "multi" to "multipart")) {
				upload(taskId, source.path, mode)
				idleUntil { taskId in ended }
			}
			// The cancel is sent right after the task starts, while it is still running. The
			// "missing" task uses a path with ".missing" added, which the tests expect to end with
			// FILE_NOT_FOUND.
			cancelUploadByJs(upload("cancel", source.path, "multipart"))
			upload("missing", source.path + ".missing", "putObject")
			idleUntil { ended.containsAll(listOf("cancel", "missing")) }
		}

		// The cache cleaner reports through its callback. The idle on the next line lets anything
		// it posted to the main looper run before the WebView part starts.
		clearWebviewCacheByJs(callback("clearWebviewCache"))
		shadowOf(Looper.getMainLooper()).idle()

		// Secure WebView: a page served locally over HTTPS, its host pointed here by HTTPDNS.
		println("[secureWebView] supported=${isSecureWebViewSupportedByJs()} status=${getSecureWebViewFeatureStatusByJs()}")
		// One certificate for shop.example serves two roles. It is the server's TLS identity, and
		// it is the only entry in a PKCS12 trust store. The javax.net.ssl properties point the
		// default JSSE trust manager at that store, so the HTTPS fetch to the local server can
		// complete its handshake.
		val certificate = HeldCertificate.Builder().addSubjectAlternativeName("shop.example").build()
		val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
		KeyStore.getInstance("PKCS12").apply {
			load(null, null); setCertificateEntry("shop", certificate.certificate)
			trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
		}
		System.setProperty("javax.net.ssl.trustStore", trustStore.path)
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
		System.setProperty("httpdns.serviceId", "example-service")
		System.setProperty("httpdns.hosts", "shop.example=127.0.0.1")
		MockWebServer().use { web ->
			web.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
			// Only one response is queued, because only the page request handed to the client
			// below reaches the server.
			web.enqueue(MockResponse().setBody("<title>Shop</title><p>served over HTTPS</p>").setHeader("Content-Type", "text/html"))
			web.start()
			// The origin keeps the explicit port because isAllowedOrigin appends ":port" whenever
			// a URL has one. Without the port, no URL on this server would match the list.
			val origin = "https://shop.example:${web.port}"
			val id = openSecureWebViewByJs(SecureWebViewOpenOptionsJSONObject().apply {
				url = "$origin/home"; navigationOrigins = UTSArray<String>().apply { add(origin) }
				bridgeOrigins = UTSArray<String>().apply { add(origin) }; bridgeMode = "legacy-interface"
				onEvent = callback("secureWebView")
			})
			println("[secureWebView] open -> $id")
			// open adds one FrameLayout under the content view, with the WebView as its first
			// child and the progress bar second. This lookup relies on that container being the
			// content view's only child.
			val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.let { (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView }
			// The WebView engine is Robolectric's: its client is handed the page request as the engine would.
			val page = shadowOf(view).webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
				override fun getUrl() = Uri.parse("$origin/home")
				override fun isForMainFrame() = true
				override fun isRedirect() = false
				override fun hasGesture() = false
				override fun getMethod() = "GET"
				override fun getRequestHeaders() = mapOf<String, String>()
			})
			println("[secureWebView] page ${page?.statusCode}: ${page?.data?.readBytes()?.decodeToString()}")
			// evaluate reports only whether the session exists; the script's result is not
			// returned. goBack finds no SPA history here, so it falls back to the WebView's own
			// history.
			println("[secureWebView] evaluate -> ${evaluateSecureWebViewByJs(id, "document.title")}")
			println("[secureWebView] load second url -> ${loadSecureWebViewUrlByJs(id, "$origin/orders")}")
			println("[secureWebView] canGoBack -> ${secureWebViewCanGoBackByJs(id)} goBack -> ${secureWebViewGoBackByJs(id)}")
			// The bounds are 360×640 dp. With false, the top margin also includes the status bar
			// height.
			secureWebViewSetBoundsByJs(id, 0, 0, 360, 640, false)
			secureWebViewSetVisibleByJs(id, false)
			closeSecureWebViewByJs(id)
			// close removes the session, so this evaluate returns false.
			println("[secureWebView] closed; evaluate -> ${evaluateSecureWebViewByJs(id, "1")}")
		}

		// Each wxapi activity is started in turn, and the output shows whether it finished itself
		// straight away.
		for (type in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
			val started = Robolectric.buildActivity(type).setup().get()
			println("[wxapi] ${type.simpleName} started, finishing=${started.isFinishing}")
		}
		shadowOf(Looper.getMainLooper()).idle()
	}
}
