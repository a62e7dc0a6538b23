package com.bellador.wyh.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 此类用来作为微信确认返回页面在接入微信支付功能时生效
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
