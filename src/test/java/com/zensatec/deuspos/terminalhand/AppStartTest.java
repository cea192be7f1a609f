/*
 * Robolectric test that resolves the launcher activity through the package manager and starts it.
 * It can follow the terminal button into TerminalActivity. It then draws the window into a bitmap,
 * saves it as a PNG and keeps the main looper turning for a set number of seconds.
 */
package com.zensatec.deuspos.terminalhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as the launcher does and saves a screenshot to target/screenshot.png. Also the
 * README's start command: -Dterminal=true presses the terminal button, -Dseconds=N keeps the app
 * running with its main looper turning for N seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsSettingsMenu() throws Exception {
        // This is the intent a launcher sends, limited to this package so that only its own
        // activities resolve.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first launcher match must be the settings menu, and the test then starts whatever
        // class that entry names.
        assertEquals(SettingsActivity.class.getName(), found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        if (Boolean.getBoolean("terminal")) {
            ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
            activity = Robolectric.buildActivity(TerminalActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        }
        // Drawing the decor view captures the whole window, not only the content.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }

        // seconds defaults to 0, so end is already reached and the loop is skipped; -Dseconds=5
        // runs it for 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 0);
        while (System.currentTimeMillis() < end) {
            // Advancing the looper's clock by 50 ms runs the work that has come due, and the sleep
            // keeps that clock roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
