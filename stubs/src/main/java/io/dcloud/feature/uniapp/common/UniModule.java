// Stand-in for the uni-app runtime's module base class (the host program is not rebuilt): the runtime
// creates the module, sets mUniSDKInstance and forwards the Activity's permission results.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The page instance that hosts the module; its context is the hosting Activity. */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
