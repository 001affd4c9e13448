/*
 * Shared base of the app's activities: onCreate lets the subclass set its layout, then installs
 * the layout's toolbar as the action bar and shows the Up arrow only when isParentReachable()
 * allows it. Up and About are handled in onOptionsItemSelected, with ParentResolver turning the
 * parent class names into the first class that loads. Subclasses change the behaviour by
 * overriding the small hook methods, whose defaults give no parent, no detail mode and an enabled
 * toolbar.
 */
package com.pritetix.aghanirrailjazs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar, offers Up navigation to
 * the parent named by getParentClassNamesArray() and the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, because findViewById
        // searches the content view.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            // Read back after setSupportActionBar, so a layout without a toolbar still uses any
            // action bar the theme gives; with neither it is null.
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from artwork, so the screens keep their theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Defaults to false, so the Up arrow stays hidden unless a subclass overrides this; the Up
     * handler itself does not check it.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /**
     * Not the Activity menu callback; it adds About as a secondary item and returns true, and
     * inflater and detail are not used here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up restarts the parent with CLEAR_TOP and SINGLE_TOP so an existing instance is reused
        // and the screens above it close, then finishes this one; with no loadable parent it only
        // finishes.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentResolver.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity's parent screen, named by getParentClassNamesArray(), exists.
     */
    public static class ParentResolver {
        public ParentResolver() {
        }

        public boolean isReachable(Activity activity, String themeFamily) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first name that loads and is not the activity's own class; e.g. names
         * {"Self", "Home"} on an activity of class Self give Home. Other activity types and empty
         * arrays give null.
         */
        static Class<?> findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class<?> c = Class.forName(name);
                        if (c != activity.getClass()) {
                            return c;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not in this build: try the next one.
                    }
                }
            }
            return null;
        }
    }
}
