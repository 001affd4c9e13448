/*
 * Base for interstitial helpers that run a caller's follow-up action once the interstitial flow
 * ends. Subclasses report the state and whether display is possible. show either runs the action
 * at once or leaves it for finishShowing or finishHiding. Static members share one audio-state
 * broadcast receiver, which stores the paused item while awaitingItem is set.
 */
package com.pritetix.aghanirrailjazs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;

    static boolean wasPlaying;

    /**
     * Filled by the receiver from the broadcast's current-item extra, and only while awaitingItem
     * is true.
     */
    static AudioItem currentItem;

    static boolean awaitingItem;

    private static AudioServiceReceiver audioReceiver;

    boolean enabled = true;

    /**
     * Replaced on every show call and cleared after it runs, so each stored action fires at most
     * once.
     */
    private Runnable pendingAction;

    static void registerAudioReceiver(Context context) {
        // The null check prevents a second registration, and unregistering resets the field so the
        // receiver can be registered again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver,
                    filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(
                        ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering throws, so the next register call creates a new
            // receiver.
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canStart(Activity context);

    /**
     * For example, with state NONE and canDisplay false, the first block runs the action, and the
     * second block only restores the banner again because the action is already null. The result
     * is canDisplay's answer.
     */
    public final boolean show(Activity context, Runnable afterAction) {
        pendingAction = afterAction;
        if (getState() == InterstitialState.NONE) {
            runPendingAction();
            AdBannerHelper.restoreBanner();
        }
        boolean canDisplay = canDisplay(context);
        // A refused display, or a LOADED state after canDisplay, runs the action now instead of
        // leaving it for a later finish call.
        if (!canDisplay || getState() == InterstitialState.LOADED) {
            runPendingAction();
            AdBannerHelper.restoreBanner();
        }
        return canDisplay;
    }

    protected abstract boolean isAvailable();

    protected abstract boolean canDisplay(Activity context);

    protected void onShown(Activity activity) {
    }

    protected final void finishShowing() {
        // The action runs only in the SHOWING or SHOWN state, but the banner is restored in every
        // case.
        if (getState() == InterstitialState.SHOWING || getState() == InterstitialState.SHOWN) {
            runPendingAction();
        }
        AdBannerHelper.restoreBanner();
    }

    protected final void finishHiding() {
        if (getState() == InterstitialState.SHOWN) {
            runPendingAction();
        }
        AdBannerHelper.restoreBanner();
    }

    public static class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent originalIntent) {
            if (originalIntent != null && "com.pritetix.aghanirrailjazs.broadcast.STATE_CHANGED".equals(
                    originalIntent.getAction())) {
                String stateExtra = originalIntent.getStringExtra("com.pritetix.aghanirrailjazs.extra.STATE");
                // Enum.valueOf throws if the state extra is missing or names no constant.
                switch (AudioService.AudioPlaybackState.valueOf(stateExtra)) {
                    // Other playback states are ignored, so the item is captured only on a pause.
                    case Paused:
                        // Remember the item that was playing when playback got paused
                        if (awaitingItem) {
                            currentItem = originalIntent.getParcelableExtra(
                                    "com.pritetix.aghanirrailjazs.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                }
            }
        }
    }
}
