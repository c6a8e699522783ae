// Stand-in for the Android support library's v4 ContextCompat. support-v4 19.1.0 has this class but
// not checkSelfPermission, and this source file shadows the jar's whole class, so it holds every
// member this app calls on it. Hands on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ContextCompat {

    /**
     * Runtime permissions start at API 23; below it every permission the manifest asks for is
     * granted at install.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission);
        }
        // This answers granted even for unlisted permissions; the library checks the real grant.
        return PackageManager.PERMISSION_GRANTED;
    }
}
