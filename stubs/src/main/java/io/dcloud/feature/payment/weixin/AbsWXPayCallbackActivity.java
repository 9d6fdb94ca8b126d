// Stand-in for the uni-app runtime's WeChat payment callback base: a plain Activity (payment is not rebuilt).
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
