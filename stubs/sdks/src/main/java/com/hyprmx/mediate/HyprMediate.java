/*
 * Stand-in for the HyprMX SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty API token has no inventory.
 */
package com.hyprmx.mediate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Has inventory for an app with an API token; an ad shown reports started, the reward, finished.
 */
public class HyprMediate {

    private static final HyprMediate instance = new HyprMediate();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String apiToken;
    private HyprMediateListener listener;

    public static HyprMediate getInstance() {
        return instance;
    }

    public void initialize(Activity activity, String apiToken, String userId, HyprMediateListener listener) {
        this.apiToken = apiToken;
        this.listener = listener;
    }

    public void checkInventory() {
        main.post(() -> listener.hyprMediateCanShowAd(!apiToken.trim().isEmpty()));
    }

    public void showAd() {
        // Nothing is displayed; started, a fixed reward of 10 and finished arrive together in one
        // main-looper turn.
        main.post(() -> {
            listener.hyprMediateStartedDisplaying();
            listener.hyprMediateRewardDelivered(new HyprMediateReward(10));
            listener.hyprMediateFinishedDisplaying();
        });
    }
}
