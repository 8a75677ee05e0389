/*
 * Launches MainActivity with the package's launcher intent and idles in 100 ms steps for up to 15
 * seconds, until a dialog is showing or another activity has been requested. A showing dialog is
 * reported; otherwise any requested activity is built from its intent and given a second to
 * settle. The texts of the chosen view are printed, and the view is drawn into a bitmap and saved
 * as a PNG, with the native graphics mode set on the class.
 */
package com.fensario.toolbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test suite): starts the server stand-in, launches
 * MainActivity as the launcher does, lets the start-up flow run, prints what the screen shows and
 * writes it to target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        // the start-up flow runs until it asks something or opens the next page
        long end = System.currentTimeMillis() + 15000;
        Intent next = null;
        while (System.currentTimeMillis() < end && next == null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())) {
            idle(100);
            // peek leaves the intent in the queue, so it is still there for the branch below.
            next = shadowOf(activity).peekNextStartedActivity();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen;
        if (dialog != null && dialog.isShowing()) {
            screen = dialog.getWindow().getDecorView();
            System.out.println("Dialog shown over " + activity.getClass().getSimpleName() + ":");
        } else {
            if (next != null) {
                // The next activity's class is loaded by name from the intent's component and must
                // be a subclass of Activity.
                Class<? extends Activity> page = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(page, next).setup().visible().get();
                idle(1000);
            }
            screen = activity.getWindow().getDecorView();
            System.out.println("Activity reached: " + activity.getClass().getSimpleName());
        }
        // Multi-line texts are indented on each of their lines.
        for (String text : texts(screen)) System.out.println("  " + text.replace("\n", "\n  "));
        // The bitmap takes the view's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // Creates target/screenshots, relative to the working directory, when it does not exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
