/*
 * Starts the app from its package launch intent and checks that the launcher dashboard and the
 * custom Application class come up. It then prints the toolbar title and the list rows, and
 * renders the window into a 480×800 PNG. Native graphics mode makes that drawing produce real
 * pixels.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android's launcher does, prints what the screen shows and writes a PNG
 * of it to target/launcher.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsIntoTheLauncher() throws Exception {
        // Asking the package manager follows the manifest's launcher entry, so a change of
        // launcher activity shows up here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        assertTrue(activity instanceof ActionBarListDashboardActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);

        System.out.println("Toolbar: " + activity.getTitle());
        ListView list = activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.dashboard_titles);
        // The list must have exactly one row per entry in dashboard_titles.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        View root = activity.getWindow().getDecorView();
        // Without a real window, the decor view is measured and laid out by hand at the PNG's size
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Runs posted main-thread work so that layout changes land before the draw.
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
