package com.pritetix.aghanirrailjazs;

/**
 * Stand-in for the app framework's AppSettings singleton: the app only makes it initialise at start.
 */
public final class AppSettings {
    public static final class Holder {
        public static final AppSettings INSTANCE = new AppSettings();
    }
}
