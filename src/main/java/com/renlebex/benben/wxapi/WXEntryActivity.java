/*
 * Receives WeChat login callbacks; AbsWXCallbackActivity handles everything.
 */
package com.renlebex.benben.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
