// Stand-in for the uni-app runtime's permission helper: asks Android for the permissions through
// the Activity, which hands the result to onRequestPermissionsResult.
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
