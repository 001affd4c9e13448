package com.pritetix.aghanirrailjazs;

/**
 * Stand-in for the ad network's interstitial states, as InterstitialHelperBase compares them.
 */
public class InterstitialState {
    public static final int NONE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int SHOWN = 3;
}
