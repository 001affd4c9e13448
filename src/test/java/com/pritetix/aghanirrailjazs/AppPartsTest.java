/*
 * Robolectric tests of app pieces outside the player screens: the About screen reached from the
 * launcher menu, Glide's bitmap decode format, and two custom image views configured through XML
 * attributes. Each test builds its own activity, so no test depends on another's state.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    @Test
    public void aboutShowsTheAppLinesAndUpClosesIt() {
        Activity launcher = Robolectric.setupActivity(ActionBarListDashboardActivity.class);
        shadowOf(launcher).clickMenuItem(R.id.menu_about);
        // The About menu item must start the screen through an intent, which is captured here
        // rather than run.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        // Building from the captured intent gives the About screen the same intent the launcher
        // sent.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.7/419", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals("About " + about.getString(R.string.app_name), about.getSupportActionBar().getTitle().toString());

        // Up on this screen is expected to finish it.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        // The private field is read by reflection, so a rename inside Glide fails this test with
        // NoSuchFieldException rather than with an assertion.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void customViewAttributesTakeEffect() {
        Activity activity = Robolectric.setupActivity(ActionBarListDashboardActivity.class);
        // With a 100×50 drawable, "width" adjustment and an exact width of 200 px, the height
        // follows the ratio: 200 × 50 / 100 = 100, which is under the AT_MOST cap of 400.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arAdjust, "width").build());
        image.setImageDrawable(new ShapeDrawable() {
            { setIntrinsicWidth(100); setIntrinsicHeight(50); }
        });
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(100, image.getMeasuredHeight());

        TintableImageView tinted = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00").build());
        // The tint string must become a green SRC_IN filter; the check relies on
        // PorterDuffColorFilter equality comparing both color and mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());
    }

    /**
     * Casts the view to TextView and returns its text as a String; an id that names another kind
     * of view throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
