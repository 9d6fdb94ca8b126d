// Stand-in for the uni-app runtime's WeChat sign-in callback base: a plain Activity (sign-in is not rebuilt).
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
