/*
 * Reads the player type from default shared preferences under "player_type", defaulting to STREAM.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored string naming no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
