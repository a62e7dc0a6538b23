package com.bellador.wyh.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 此类用来作为微信确认返回页面在接入微信分享、登录功能时生效
 */
public class WXEntryActivity extends AbsWXCallbackActivity {}
