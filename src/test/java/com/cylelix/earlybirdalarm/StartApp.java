/*
 * Launches the app's first screen with the package's launch intent, lists the visible texts it
 * shows and saves a PNG of the whole window. Host is created first so the app's services are bound
 * before MainActivity starts, and tearDown resets ORMLite's shared helper.
 */
package com.cylelix.earlybirdalarm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as the launcher would, with Robolectric as the host, prints the
 * texts its first screen shows and writes a screenshot to target/start-main.png. Kept out of the
 * default test run; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        Host.endProcess();
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The intent the package manager gives for launching the package, so MainActivity starts
        // as it would from a launcher.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        host.idle();

        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Sized from the decor view, which setup has laid out; drawing real pixels needs the
        // native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-main.png");
        // FileOutputStream does not create directories, so target must already exist.
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the rest print depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
