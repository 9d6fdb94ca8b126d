// Replacement for androidx.core's ActivityCompat (androidx.core is not served by Maven Central):
// the one member the plug-in calls, forwarding to the Context's own check.
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
