/*
 * Starts the app under Robolectric the same way the launcher would. It asks the package manager
 * for the launch intent, loads that activity class by name and sets it up. It then idles the main
 * looper so posted work runs, draws the decor view into a bitmap and saves it as a PNG. Last, it
 * prints the visible text of the window and of the latest dialog if that dialog is still showing.
 */
package com.evteren.songsanddragons.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's start, not a test (the test command leaves it out): launches the app's launcher
 * activity as the launcher intent would, idles the main looper, writes target/start-screen.png and
 * prints the visible text of its window and of a dialog it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is not named here; the package manager gives its intent from the
        // manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during startup, such as dialogs or list fills, before the window
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup, so its size is the window size;
        // Bitmap.createBitmap throws if either side is zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + ": window written to " + file.getAbsolutePath());
        printText(window, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so only one still
        // showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printText(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Walks the view tree depth first and adds one space of indent per level. An invisible or gone
     * view is skipped together with all its children, and empty text is not printed.
     */
    private static void printText(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
