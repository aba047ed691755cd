// Stand-in for the support library's android.support.v4.app.ActivityCompat, holding only
// the member the app calls; it hands on to the platform's own Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No pre-23 fallback, unlike the support library.
        activity.requestPermissions(permissions, requestCode);
    }
}
