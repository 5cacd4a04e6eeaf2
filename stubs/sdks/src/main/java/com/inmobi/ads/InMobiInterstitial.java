/*
 * Stand-in for the InMobi SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; before init with an account id, or for a
 * placement id of 0 or less, there is no fill.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A full-screen ad of a placement (a positive id): loaded, it can be shown once (displayed, the
 * reward action with 10 coins, dismissed).
 */
public class InMobiInterstitial {

    public interface InterstitialAdListener2 {

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdListener2 listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            // The fill decision rests only on these two checks; no request reaches InMobi's
            // servers, and every failure carries the same NO_FILL status.
            if (placementId <= 0 || InMobiSdk.accountId == null || InMobiSdk.accountId.trim().isEmpty()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus());
                return;
            }
            listener.onAdReceived(this);
            ready = true;
            listener.onAdLoadSucceeded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        // Nothing is drawn; the whole display sequence, with a fixed coins reward of 10, runs in
        // one main-looper turn.
        main.post(() -> {
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this);
            Map<Object, Object> rewards = new HashMap<>(Collections.singletonMap("coins", "10"));
            listener.onAdRewardActionCompleted(this, rewards);
            listener.onAdDismissed(this);
        });
    }
}
