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

public class InterstitialRequester {

    private final RequestCallback callback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    public void request(final Context context) {
        // Always answers onAdAvailable, never onAdNotAvailable or onRequestError; Fyber's
        // requester asks its servers first.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdAvailable(new Intent(context, StandInAdActivity.class)));
    }
}
