/*
 * Calls the cache cleaner through its ByJs entry with a callback that records each argument list.
 * The first test checks that a cookie is gone and the result is (true, ""). The second checks that
 * with no Activity and no app context the result is (false, "system-webview-context").
 */
package uts.sdk.modules.uniWebviewCacheCleaner

import android.os.Looper
import android.webkit.CookieManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClearWebviewCacheTest {
	private val results = mutableListOf<List<Any?>>()
	private val callback = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			results.add(args.toList())
			return null
		}
	}

	/**
	 * Clears the app context the first test sets.
	 */
	@After
	fun clearHost() = UTSAndroid.setAppContext(null)

	@Test
	fun clearsStorageCacheAndCookies() {
		UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
		val url = "https://example.test/"
		CookieManager.getInstance().setCookie(url, "sid=1")
		clearWebviewCacheByJs(callback)
		shadowOf(Looper.getMainLooper()).idle()
		// Exactly one callback, with success true and an empty step name.
		assertEquals(listOf(listOf(true, "")), results)
		assertNull(CookieManager.getInstance().getCookie(url))
	}

	@Test
	fun reportsTheStepThatHadNoContext() {
		UTSAndroid.setUniActivity(null)
		UTSAndroid.setAppContext(null)
		clearWebviewCacheByJs(callback)
		shadowOf(Looper.getMainLooper()).idle()
		// The step name in the result says which step had no context to work with.
		assertEquals(listOf(listOf(false, "system-webview-context")), results)
	}
}
