/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.StandInAdActivity;

public class RewardedVideoRequester {

    private final RequestCallback callback;
    private VirtualCurrencyRequester currency;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester currency) {
        this.currency = currency;
        return this;
    }

    /**
     * The ad is the stand-in's ad activity; the virtual currency callback hears of the reward when it plays.
     */
    public void request(final Context context) {
        // Always answers onAdAvailable after one main-looper turn, never onAdNotAvailable or
        // onRequestError as Fyber's requester can when it has no video.
        new Handler(Looper.getMainLooper()).post(() -> {
            StandInAdActivity.currencyCallback = currency != null ? currency.callback : null;
            callback.onAdAvailable(new Intent(context, StandInAdActivity.class).putExtra("rewarded", true));
        });
    }
}
