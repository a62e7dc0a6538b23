/*
 * Stand-in for the uni-app runtime's UTSAndroid (the host is not served): the host, or the host
 * example and the tests playing it, sets the current Activity and the application context here.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	private var uniActivity: Activity? = null
	private var appContext: Context? = null

	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}

	fun setAppContext(context: Context?) {
		appContext = context
	}

	fun getUniActivity(): Activity? = uniActivity

	fun getAppContext(): Context? = appContext
}
