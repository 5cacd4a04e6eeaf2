/*
 * Stand-in for the AdColony SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty zone id gets no fill.
 */
package com.adcolony.sdk;

/**
 * A filled ad: shown once, it expires.
 */
public class AdColonyInterstitial {

    private final AdColonyInterstitialListener listener;

    private boolean expired;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Opened, the reward to the reward listener set at the time, closed.
     */
    public boolean show() {
        // Opens, rewards and closes in one posted task with nothing drawn, unlike AdColony, which
        // waits for the user to close the ad.
        expired = true;
        final AdColonyRewardListener reward = AdColony.rewardListener;
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                if (reward != null) {
                    reward.onReward(new AdColonyReward(AdColony.REWARD_AMOUNT));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}
