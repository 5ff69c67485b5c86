/*
 * Runs one screen of the app under Robolectric with native graphics, as a manual run with no
 * assertions. It picks the target activity from the launch intent or the system property,
 * optionally adds a photo extra, and drives the activity to a resumed, focused state. It then
 * alternates short sleeps with main-looper runs so worker threads can post their results. Finally
 * it draws the decor view into a PNG and walks the view tree to print the visible texts.
 */
package com.calravio.pickit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravio.pickit.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: the launcher activity, or the one named by -Dactivity, with the
 * picture file of -Dpicture as its photo extra. It lets the loaders finish, saves a screenshot
 * under target/ and prints the texts on the screen. Run with -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty property keeps the package's launch intent. Otherwise each declared activity is
        // checked, and a match on the full class name or on a dot-prefixed suffix replaces the
        // intent, so a bare simple name works. With several matches, the last one listed wins.
        String name = System.getProperty("activity", "");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (!name.isEmpty()) {
            for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.equals(name) || info.name.endsWith("." + name)) {
                    intent = new Intent().setClassName(context, info.name);
                }
            }
        }
        String picture = System.getProperty("picture", "");
        if (!picture.isEmpty()) {
            intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, Uri.fromFile(new File(picture).getAbsoluteFile()).toString());
        }
        // The class is loaded from the intent's component, so the chosen intent must name one.
        // windowFocusChanged(true) delivers the focus callback that a device sends after the first
        // layout.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
        // Forty passes of 50 ms give about two seconds: each sleep lets worker threads progress,
        // and each idle runs what they posted. A loader slower than that leaves its screen
        // unfinished in the shot.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The size comes from Robolectric's layout of the decor view; a zero width or height would
        // make createBitmap throw.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, so the target directory must exist or
        // opening the stream fails.
        File file = new File("target/screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screenshot " + file.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Walks depth first in child order. Buttons and edit fields are TextViews too, so their labels
     * print as well; views that are not shown are skipped.
     */
    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
