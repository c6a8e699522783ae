// Stand-in for the Android support library's v4 ActivityCompat. support-v4 19.1.0 has this class but
// not requestPermissions, and this source file shadows the jar's whole class, so it holds every
// member this app calls on it. Hands on to the framework Activity.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Runtime permissions start at API 23. Below it ContextCompat.checkSelfPermission answers
     * granted, so the callers never get here and there is nothing to ask.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 this sends no result; the library reports one to the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
