/*
 * Stand-in for the uni-app WeChat pay callback page (billing is not rebuilt): a plain Activity that
 * lets the app's WXPayEntryActivity start.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public abstract class AbsWXPayCallbackActivity extends Activity {}
