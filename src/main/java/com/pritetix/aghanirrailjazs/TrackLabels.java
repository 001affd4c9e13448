/*
 * Looks up a track label by index in a string array, and uses the app name when no label fits.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;

/**
 * The names a shared track is announced under ("Listening to %s"), from R.array.track_labels.
 */
public class TrackLabels {
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.track_labels);
        // An index of -1 or one equal to the array length gives the app name instead of throwing.
        return index >= 0 && index < labels.length ? labels[index] : context.getString(R.string.app_name);
    }
}
