package com.zalneren.callsautoresponder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.screen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity through the Application, as a
 * phone would, under Robolectric. Prints the visible texts with their view ids, clicks the views named
 * in -Dstart.click (comma-separated ids; a click that opens another screen follows it), and writes a PNG
 * of the screen to -Dstart.png. -Dstart.runs=2 starts the app twice (the first start shows Help once).
 * Surefire's default patterns skip this class; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        int runs = Integer.parseInt(System.getProperty("start.runs", "1"));
        Activity activity = null;
        // Each run is a new start of the launcher activity, followed through the screens it opens.
        for (int i = 0; i < runs; i++) {
            activity = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        }
        String clicks = System.getProperty("start.click", "");
        // An empty property splits into one empty name, skipped below.
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty()) continue;
            // getIdentifier gives 0 for an unknown name, which is reported instead of clicked.
            int id = activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName());
            View view = id == 0 ? null : activity.findViewById(id);
            System.out.println("click " + name + (view == null ? ": no such view" : ""));
            if (view != null) {
                view.performClick();
                // The click's posted work, an activity start among it, happens before follow
                // looks.
                ShadowLooper.idleMainLooper();
                activity = follow(activity);
            }
        }
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), activity);
        String png = System.getProperty("start.png", "");
        if (!png.isEmpty()) {
            View root = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, which an unmeasured view has.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless; the quality value is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + png);
        }
        BackendServer.stop();
    }

    /** Opens the screen the given one started, if it started one. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An intent without a component is not followed.
        while (next != null && next.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void print(View view, Activity activity) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "-";
            try {
                // Ids that are not resource entries throw and keep "-".
                if (view.getId() > 0) id = activity.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException notAResource) {
                // a generated id
            }
            System.out.println("  [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), activity);
        }
    }
}
