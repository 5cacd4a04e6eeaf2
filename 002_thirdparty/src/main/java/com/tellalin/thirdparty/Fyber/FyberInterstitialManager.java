/*
 * Fetches and launches interstitial ads through the Fyber SDK for one AdConfig at a time. fetchAd
 * records the config and starts a request on the UI thread, and the AdRequestCallback of the
 * latest request stores the returned Intent and reports to the cache callback. The held config and
 * Intent together mean an ad is ready: checkAdAvailable and showAd require both, with the config
 * equal to the one asked for, and showAd then starts FyberActivity. Failure paths clear the held
 * config, and isTimedOut lets the first outcome or a timeout end reporting for the current
 * request.
 */
package com.tellalin.thirdparty.Fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.thirdparty.FyberActivity;
import com.tellalin.thirdparty.FyberNetwork;

@Keep
public class FyberInterstitialManager extends FyberNetwork {
    public static final String TAG = FyberInterstitialManager.class.getName();

    /**
     * Clone of the config being fetched or held; while it is set, a fetch for an unequal config
     * fails.
     */
    private AdConfig fyberAdConfig;

    /**
     * Passed to FyberActivity as the "network" extra when an ad is shown.
     */
    private AdNetworkInfo adNetworkInfo;

    /**
     * Intent delivered by the SDK when an ad is available; non-null means an ad is cached.
     */
    private Intent intent;

    private Callbacks.WithOnlyFailure<String> showFailCallback;
    private Callbacks.WithSuccessAndFailure<Double, String> cacheCallback;
    /**
     * True once the current request has reported or timed out; request callbacks then do nothing.
     */
    private boolean isTimedOut;

    /**
     * The request of the latest fetch; results of an earlier one are ignored.
     */
    private AdRequestCallback pendingRequest;

    public Intent getIntent() {
        return intent;
    }

    /**
     * Clearing the intent also releases the config, so that a different config can be fetched.
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
        if (intent == null) {
            this.fyberAdConfig = null;
        }
    }

    public FyberInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }


    public void fetchAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context context) {
        Log.i(TAG, "Cache Ad Called");
        AdRequestCallback interstitialRequestCallback = null;
        try {
            // Rewarded configs are rejected before any state changes.
            if (config.isRewarded) {
                Log.i(TAG, "Rewarded interstitial not supported !");
                callbacks.onFailure("Invalid Ad Config. Rewarded interstitial not supported !");
                return;
            }
            // For example, while A is held, a fetch for A goes on and a fetch for B fails with "Ad
            // Caching Failed" until A is released by a failure, a timeout or setIntent(null).
            if (fyberAdConfig == null || fyberAdConfig.equals(config)) {
                if (intent == null) {
                    if (fyberAdConfig == null) {
                        fyberAdConfig = config.clone();
                    }
                    // A repeated fetch for A while a request is pending starts another one; it
                    // becomes pendingRequest, so the earlier request's results are ignored and
                    // only this caller is told.
                    cacheCallback = callbacks;
                    interstitialRequestCallback = new AdRequestCallback();
                    pendingRequest = interstitialRequestCallback;
                    performRequest(interstitialRequestCallback, context);
                    isTimedOut = false;
                } else {
                    Log.i(TAG, "Ad is cached since last call !!");
                    // Already cached: success with 0.0 and no new request.
                    callbacks.onSuccess(0.0);
                }
            } else {
                callbacks.onFailure("Ad Caching Failed");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            isTimedOut = true;
            callbacks.onFailure("Ad Caching Failed");
            // The config is released on failure so that another config can be fetched.
            fyberAdConfig = null;
        }
    }

    public void showAd(final AdConfig config, Callbacks.WithOnlyFailure<String> callback, Context context) {
        Log.i(TAG, "Play Ad Called");
        showFailCallback = callback;
        // Any mismatch clears both held values through requestFailed, so the cached ad is dropped
        // even when only the config differs.
        if (fyberAdConfig == null || !fyberAdConfig.equals(config) || intent == null) {
            requestFailed("Ad Not Available !");
            return;
        }

        try {
            Intent fyberIntent = new Intent(context, FyberActivity.class);
            // Only the config and the network info go into the launch intent as extras; showing
            // does not clear the held intent here.
            fyberIntent.putExtra("adRequestInfo", config);
            fyberIntent.putExtra("network", adNetworkInfo);
            context.startActivity(fyberIntent);
        } catch (Throwable e) {
            Log.e(TAG, "Play Ad Failed", e);
            requestFailed("Play Ad Failed !");
        }
    }

    /**
     * Returns false both on a mismatch and when the check throws.
     */
    public boolean checkAdAvailable(AdConfig adConfig) {
        boolean isAvailable = false;
        try {
            if (intent != null && fyberAdConfig != null && fyberAdConfig.equals(adConfig))
                isAvailable = true;

        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }

        return isAvailable;
    }

    /**
     * Runs on the UI thread; an error while requesting goes to the cache callback and frees the
     * config but leaves isTimedOut unchanged.
     */
    private void performRequest(final AdRequestCallback adRequestCallback, final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InterstitialRequester
                            .create(adRequestCallback)
                            .request(context);
                } catch (Throwable e) {
                    cacheCallback.onFailure("Ad Caching Failed");
                    fyberAdConfig = null;
                }
            }
        });

    }


    /**
     * Later callbacks from the pending request are ignored and the config is freed, while an
     * intent already stored stays.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Ad";
        Log.e(TAG, reason);
        fyberAdConfig = null;
    }

    /**
     * One instance per request; comparing it with pendingRequest lets only the newest request
     * report.
     */
    private class AdRequestCallback implements RequestCallback {

        AdRequestCallback() {
        }

        @Override
        public void onAdAvailable(Intent intent) {
            // An intent that comes after a timeout, or for an earlier fetch, is not kept: no config
            // holds it.
            if (!isTimedOut && this == pendingRequest) {
                setIntent(intent);
                isTimedOut = true;
                // Interstitials report 0.0 on success.
                cacheCallback.onSuccess(0.0);
            }
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            Log.i(TAG, adFormat.name() + " Not available");
            if (!isTimedOut && this == pendingRequest) {
                isTimedOut = true;
                cacheCallback.onFailure("No Ad Available");
                // Freeing the config lets any config be fetched next.
                fyberAdConfig = null;
            }
        }

        @Override
        public void onRequestError(RequestError requestError) {
            Log.e(TAG, "Something went wrong with the request: " + requestError.getDescription());
            if (!isTimedOut && this == pendingRequest) {
                isTimedOut = true;
                cacheCallback.onFailure("No Ad Available");
                fyberAdConfig = null;
            }
        }


    }

    /**
     * Clears the cached ad and reports to the callback of the latest showAd call, which sets it
     * before every call here.
     */
    private void requestFailed(String errorMessage) {
        intent = null;
        fyberAdConfig = null;
        showFailCallback.onFailure(errorMessage);
    }
}
