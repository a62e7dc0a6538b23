/*
 * Starts each wxapi entry activity under Robolectric and checks three things: it stays open, its
 * manifest declares DCloudTranslucentTheme, and app_name resolves to "wyh". Both tests share one
 * helper and differ only in the activity class.
 */
package com.bellador.wyh

import android.app.Activity
import com.bellador.wyh.wxapi.WXEntryActivity
import com.bellador.wyh.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WxEntryActivitiesTest {
	private fun assertStartsWithManifestTheme(type: Class<out Activity>) {
		val activity = Robolectric.buildActivity(type).setup().get()
		assertFalse(activity.isFinishing)
		// The theme is read from the ActivityInfo the package manager returns, that is, from the
		// manifest entry, not from the running activity.
		assertEquals(R.style.DCloudTranslucentTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
		assertEquals("wyh", activity.getString(R.string.app_name))
	}

	@Test
	fun signInCallbackPageStarts() = assertStartsWithManifestTheme(WXEntryActivity::class.java)

	@Test
	fun payCallbackPageStarts() = assertStartsWithManifestTheme(WXPayEntryActivity::class.java)
}
