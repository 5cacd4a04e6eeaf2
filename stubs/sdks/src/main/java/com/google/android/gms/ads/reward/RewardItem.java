/*
 * Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): only the members the
 * Tellalin adapters call. Loads are answered later on the main looper; an empty ad unit id gets no fill.
 */
package com.google.android.gms.ads.reward;

/**
 * Unlike Google's interface, it has no getType.
 */
public class RewardItem {

    private final int amount;

    RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
