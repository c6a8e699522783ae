// Stand-in for the Android design library's Snackbar: hands on to android.widget.Toast.
// Only the members this app calls.
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public final class Snackbar {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private final Toast mToast;

    private Snackbar(Toast toast) {
        mToast = toast;
    }

    /**
     * There is no parent view check here; the library's make throws without one.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(Toast.makeText(view.getContext(), text, duration));
    }

    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(Toast.makeText(view.getContext(), resId, duration));
    }

    public void show() {
        mToast.show();
    }

    public void dismiss() {
        mToast.cancel();
    }
}
