/*
 * Static helpers resolve theme attributes. getThemeColors wraps a context in a theme, and the
 * colour helpers read from whichever context they are given, so passing that wrapper returns the
 * wrapped theme's values.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes the screens read from the current theme and the toolbar theme.
 */
public class ThemeUtils {
    /** The resource an attribute points to, or 0 when the theme sets none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false leaves the reference unresolved so data holds the resource id; an
        // inline value gives 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemeColors(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The toolbar theme's text colour. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The dimmed colour of an inactive indicator: the theme's secondary text colour, else the fallback at half alpha. */
    public static int getIconTint(Context themed, int fallbackColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback keeps RGB and sets alpha to 0x80: 0xFF336699 becomes 0x80336699.
        int color = a.getColor(0, Color.argb(0x80, Color.red(fallbackColor), Color.green(fallbackColor),
                Color.blue(fallbackColor)));
        a.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An unresolved attribute returns 0, which as a colour is fully transparent black.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A nonzero resourceId means the value came from a colour resource, loaded through
        // ContextCompat; otherwise data holds the literal colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
