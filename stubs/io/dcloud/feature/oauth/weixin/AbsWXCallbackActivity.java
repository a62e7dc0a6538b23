/*
 * Stand-in for the uni-app WeChat sign-in and share callback page (sign-in is not rebuilt): a plain
 * Activity that lets the app's WXEntryActivity start.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {}
