// Stand-in for the support library's android.support.v4.content.ContextCompat, holding only
// the member the app calls; it hands on to the platform's own Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the support library.
        return context.checkSelfPermission(permission);
    }
}
