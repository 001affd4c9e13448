package com.pritetix.aghanirrailjazs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner helper: it shows no ads and leaves the container empty.
 */
public class AdBannerHelper {
    private static final AdBannerHelper INSTANCE = new AdBannerHelper();

    public static AdBannerHelper getInstance() {
        return INSTANCE;
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void restoreBanner() {
    }
}
