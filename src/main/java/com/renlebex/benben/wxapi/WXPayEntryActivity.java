/*
 * Receives WeChat Pay callbacks; AbsWXPayCallbackActivity handles everything.
 */
package com.renlebex.benben.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
