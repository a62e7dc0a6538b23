/*
 * Drives the secure WebView plug-in through its ByJs entry points on a Robolectric Activity and
 * records each typed event. Robolectric's WebView engine fetches nothing, so the tests call the
 * shadow's client, chrome client and registered bridge object directly. They check the state of
 * the sessions map and the views. The tests cover open failures, the session lifecycle with SPA
 * back navigation, origin policy and scheme hand-off, the HTTPDNS fetch with system-DNS fallback,
 * and title, progress and permission events.
 */
package uts.sdk.modules.zanSecureWebview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecureWebViewTest {
	private lateinit var activity: Activity
	/**
	 * Events arrive as SecureWebViewEvent objects, so the checks read fields such as type, code,
	 * data and host directly.
	 */
	private val events = mutableListOf<SecureWebViewEvent>()

	@Before
	fun startHost() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
	}

	@After
	fun stopHost() = UTSAndroid.setUniActivity(null)

	private fun open(url: String, origin: String = "https://app.test") = openSecureWebViewByJs(SecureWebViewOpenOptionsJSONObject().apply {
		this.url = url
		navigationOrigins = UTSArray<String>().apply { add(origin) }
		bridgeOrigins = UTSArray<String>().apply { add(origin) }
		bridgeMode = "legacy-interface"
		onEvent = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = events.add(args[0] as SecureWebViewEvent)
		}
	})

	private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!

	private fun webView(sessionId: String) = SecureAndroidWebView.sessions[sessionId]!!.webView

	private fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
		override fun getUrl() = Uri.parse(url)
		override fun isForMainFrame() = mainFrame
		override fun isRedirect() = false
		override fun hasGesture() = false
		override fun getMethod() = method
		override fun getRequestHeaders() = mapOf("Accept" to "text/html")
	}

	/**
	 * LegacyBridge is private, so the object registered under LEGACY_INTERFACE_NAME is called by
	 * reflection. Both its methods take (token, string).
	 */
	private fun bridgeCall(view: WebView, name: String, vararg args: String) {
		val bridge = shadowOf(view).getJavascriptInterface(SecureAndroidWebView.LEGACY_INTERFACE_NAME)
		bridge.javaClass.getDeclaredMethod(name, String::class.java, String::class.java).apply { isAccessible = true }.invoke(bridge, *args)
	}

	@Test
	fun openFailsWithoutActivityOrAllowedUrl() {
		UTSAndroid.setUniActivity(null)
		// With no Activity, open returns "" and emits NO_ACTIVITY. A disallowed origin gives
		// ORIGIN_NOT_ALLOWED, followed by OPEN_FAILED, and content() gains no child.
		assertEquals("", open("https://app.test/"))
		UTSAndroid.setUniActivity(activity)
		assertEquals("", open("https://evil.test/"))
		assertEquals(listOf("NO_ACTIVITY", "ORIGIN_NOT_ALLOWED", "OPEN_FAILED"), events.map { it.code })
		assertEquals(0, content().childCount)
		assertTrue(isSecureWebViewSupportedByJs())
		assertTrue(getSecureWebViewFeatureStatusByJs().contains("legacy-interface"))
	}

	@Test
	fun sessionLoadsEvaluatesNavigatesBackAndCloses() {
		// The loading path sets skipInitialLoadingHistory on the new session.
		val id = open("https://app.test/ucenter/loading")
		assertTrue(id.startsWith("secure-webview-"))
		val view = webView(id)
		assertEquals("https://app.test/ucenter/loading", shadowOf(view).lastLoadedUrl)
		val container = content().getChildAt(0) as FrameLayout
		assertEquals(view, container.getChildAt(0))

		assertTrue(evaluateSecureWebViewByJs(id, "document.title"))
		assertEquals("document.title", shadowOf(view).lastEvaluatedJavascript)
		assertTrue(loadSecureWebViewUrlByJs(id, "https://app.test/home"))
		// An http URL of the same host is still blocked, because only HTTPS passes.
		assertFalse(loadSecureWebViewUrlByJs(id, "http://app.test/home"))
		assertEquals("NAVIGATION_BLOCKED", events.last().type)

		// The page starts, gets the bridge token, then its SPA router moves on.
		val client = shadowOf(view).webViewClient
		// Starting the page gives the session a bridge token. Only calls carrying that token are
		// accepted.
		client.onPageStarted(view, "https://app.test/home", null)
		val token = SecureAndroidWebView.sessions[id]!!.legacyBridgeToken
		assertNotEquals("", token)
		assertFalse(secureWebViewCanGoBackByJs(id))
		// The valid token adds the orders entry and moves the index to 1. The forged token's call
		// is ignored, so canGoBack is true only because of the first call.
		bridgeCall(view, "urlChanged", token, "https://app.test/home/orders")
		bridgeCall(view, "urlChanged", "forged", "https://app.test/home/other")
		assertTrue(secureWebViewCanGoBackByJs(id))
		assertTrue(secureWebViewGoBackByJs(id))
		assertEquals("history.back();", shadowOf(view).lastEvaluatedJavascript)
		// After goBack, this URL change takes the index back to 0 instead of adding an entry.
		bridgeCall(view, "urlChanged", token, "https://app.test/home")
		assertEquals(0, SecureAndroidWebView.sessions[id]!!.spaHistoryIndex)
		bridgeCall(view, "postMessage", token, "{\"action\":\"pay\"}")
		assertEquals("MESSAGE", events.last().type)
		assertEquals("{\"action\":\"pay\"}", events.last().data)

		secureWebViewSetVisibleByJs(id, false)
		assertEquals(View.GONE, container.visibility)
		// With drawBehindStatusBar true, topMargin has no status-bar offset. Each value is dp
		// times density, truncated.
		secureWebViewSetBoundsByJs(id, 10, 20, 100, 200, true)
		val density = activity.resources.displayMetrics.density
		val params = container.layoutParams as FrameLayout.LayoutParams
		assertEquals(listOf((10 * density).toInt(), (20 * density).toInt(), (100 * density).toInt(), (200 * density).toInt()),
			listOf(params.leftMargin, params.topMargin, params.width, params.height))

		closeSecureWebViewByJs(id)
		assertEquals(0, content().childCount)
		// After close, both calls find no session and return false.
		assertFalse(evaluateSecureWebViewByJs(id, "1"))
		assertFalse(secureWebViewGoBackByJs(id))
	}

	@Test
	fun navigationPolicyBlocksOtherOriginsAndHandsOffExternalSchemes() {
		val view = webView(open("https://app.test/"))
		val client = shadowOf(view).webViewClient
		// Any request to another origin gets a 403, whatever its method or frame. A same-origin
		// POST returns null, so the WebView handles it itself. For navigation, true blocks and
		// false lets the load go ahead. tel: is handed to the system as an ACTION_VIEW intent.
		assertEquals(403, client.shouldInterceptRequest(view, request("https://evil.test/"))!!.statusCode)
		assertEquals(403, client.shouldInterceptRequest(view, request("https://evil.test/api", "POST", false))!!.statusCode)
		assertEquals(null, client.shouldInterceptRequest(view, request("https://app.test/api", "POST", false)))
		assertTrue(client.shouldOverrideUrlLoading(view, request("https://evil.test/")))
		assertFalse(client.shouldOverrideUrlLoading(view, request("https://app.test/next")))
		assertTrue(client.shouldOverrideUrlLoading(view, request("tel:10086")))
		val started = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, started.action)
		assertEquals("tel:10086", started.dataString)
	}

	@Test
	fun httpsGetGoesThroughHttpDnsToTheServer() {
		// The certificate names both app.test and localhost, so the fallback connection to
		// localhost also passes TLS. Two responses are queued, one for each fetch.
		val certificate = HeldCertificate.Builder().addSubjectAlternativeName("app.test").addSubjectAlternativeName("localhost").build()
		val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
		KeyStore.getInstance("PKCS12").apply {
			load(null, null)
			setCertificateEntry("app", certificate.certificate)
			trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
		}
		System.setProperty("javax.net.ssl.trustStore", trustStore.path)
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
		System.setProperty("httpdns.serviceId", "test-service")
		System.setProperty("httpdns.hosts", "app.test=127.0.0.1")
		val server = MockWebServer()
		server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
		repeat(2) { server.enqueue(MockResponse().setBody("<p>hello</p>").setHeader("Content-Type", "text/html; charset=utf-8")) }
		server.start()
		try {
			val view = webView(open("https://app.test:${server.port}/", "https://app.test:${server.port}"))
			val response = shadowOf(view).webViewClient.shouldInterceptRequest(view, request("https://app.test:${server.port}/page"))!!
			assertEquals(200, response.statusCode)
			// The charset is stripped from the MIME type.
			assertEquals("text/html", response.mimeType)
			assertEquals("<p>hello</p>", response.data.readBytes().decodeToString())
			assertEquals("/page", server.takeRequest().path)
			assertTrue(events.none { it.type == "HTTPDNS_FALLBACK" })

			// A host that HTTPDNS does not know falls back to the system resolver, with a warning.
			val local = webView(open("https://localhost:${server.port}/", "https://localhost:${server.port}"))
			val fallback = shadowOf(local).webViewClient.shouldInterceptRequest(local, request("https://localhost:${server.port}/page"))!!
			assertEquals("<p>hello</p>", fallback.data.readBytes().decodeToString())
			assertEquals("localhost", events.first { it.type == "HTTPDNS_FALLBACK" }.host)
		} finally {
			server.shutdown()
		}
	}

	@Test
	fun chromeEventsAndPermissionRequestsReachThePage() {
		val id = open("https://app.test/")
		val view = webView(id)
		val chrome = shadowOf(view).webChromeClient
		chrome.onReceivedTitle(view, "Orders")
		chrome.onProgressChanged(view, 50)
		// Title and progress events carry their value in data.
		assertEquals(listOf("TITLE_CHANGED" to "Orders", "PROGRESS" to 50), events.map { it.type to it.data })

		val answers = mutableListOf<String>()
		fun permission(origin: String) = object : PermissionRequest() {
			override fun getOrigin() = Uri.parse(origin)
			override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
			override fun grant(resources: Array<String>) { answers.add("grant $origin") }
			override fun deny() { answers.add("deny $origin") }
		}
		// A request from an origin outside the list is denied at once and reported as blocked. A
		// request from an allowed origin emits a requestId and waits for an answer. The answer
		// from "other-session" is ignored, the grant is applied, and the later deny finds nothing
		// left to answer.
		chrome.onPermissionRequest(permission("https://evil.test/"))
		assertEquals("WEB_PERMISSION_BLOCKED", events.last().type)
		chrome.onPermissionRequest(permission("https://app.test/"))
		val asked = events.last()
		assertEquals("WEB_PERMISSION_REQUEST", asked.type)
		respondSecureWebViewPermissionByJs("other-session", asked.requestId!!, true)
		respondSecureWebViewPermissionByJs(id, asked.requestId!!, true)
		respondSecureWebViewPermissionByJs(id, asked.requestId!!, false)
		assertEquals(listOf("deny https://evil.test/", "grant https://app.test/"), answers)
		closeSecureWebViewByJs(id)
	}
}
