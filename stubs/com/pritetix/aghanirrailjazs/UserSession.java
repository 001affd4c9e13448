package com.pritetix.aghanirrailjazs;

/**
 * Stand-in for the app framework's UserSession singleton: the app only makes it initialise at start.
 */
public final class UserSession {
    public static final class Holder {
        public static final UserSession INSTANCE = new UserSession();
    }
}
