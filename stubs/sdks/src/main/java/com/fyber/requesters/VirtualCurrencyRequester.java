/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.requesters;

public class VirtualCurrencyRequester {

    final VirtualCurrencyCallback callback;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    /**
     * The flag is ignored here; Fyber would notify the user on a reward.
     */
    public VirtualCurrencyRequester notifyUserOnReward(boolean notify) {
        return this;
    }
}
