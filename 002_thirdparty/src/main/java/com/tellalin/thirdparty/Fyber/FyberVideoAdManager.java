/*
 * Fetches and launches rewarded video ads through the Fyber SDK for one AdConfig at a time, and
 * forwards earned rewards to AdManager. fetchAd stores a clone of the config and starts a
 * rewarded-video request, joined to a virtual-currency request, on the UI thread. The
 * AdRequestCallback of the latest request stores the returned Intent and reports the payout to the
 * cache callback. checkAdAvailable and showAd need both the held config, equal to the one asked
 * for, and the Intent, and showAd then starts FyberActivity. A currency reward goes to
 * AdManager.adGratified, while a currency error clears the cached ad through requestFailed.
 */
package com.tellalin.thirdparty.Fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.thirdparty.FyberActivity;
import com.tellalin.thirdparty.FyberNetwork;

public class FyberVideoAdManager extends FyberNetwork {
    public static final String TAG = FyberVideoAdManager.class.getName();

    /**
     * Clone of the config being fetched or held; while it is set, a fetch for an unequal config
     * fails.
     */
    private AdConfig fyberAdConfig;

    private AdNetworkInfo adNetworkInfo;

    /**
     * Intent delivered by the SDK when a video is available; non-null means an ad is cached.
     */
    private Intent intent;

    /**
     * Payout from the constructor, reported as the success value for a cached ad and for
     * VIDEO-format configs.
     */
    private double amount = 0;

    private Callbacks.WithOnlyFailure<String> showFailCallback;
    private Callbacks.WithSuccessAndFailure<Double, String> cacheCallback;
    /**
     * True once the current fetch has reported or timed out; request callbacks then do nothing.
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


    public FyberVideoAdManager(AdNetworkInfo adNetworkInfo, double payout) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = payout;
    }


    public void fetchAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context context) {
        Log.i(TAG, "Cache Ad Called");
        AdRequestCallback videoRequestCallback = null;
        try {
            // Only rewarded configs go on; any other fails with no state change.
            if (config.isRewarded) {
                // For example, while A is held, a fetch for A goes on and a fetch for B fails
                // until A is released by a failure, a timeout or setIntent(null).
                if (fyberAdConfig == null || fyberAdConfig.equals(config)) {
                    if (intent == null) {
                        if (fyberAdConfig == null) {
                            fyberAdConfig = config.clone();
                        }
                        cacheCallback = callbacks;
                        // The callback keeps the caller's config, not the clone, and uses its
                        // format for the payout and for the reward.
                        videoRequestCallback = new AdRequestCallback(config);
                        // Replacing pendingRequest makes the results of an earlier, still-running
                        // request ignored, and only this caller is told.
                        pendingRequest = videoRequestCallback;
                        performRequest(videoRequestCallback, context);
                        isTimedOut = false;
                    } else {
                        Log.i(TAG, "Ad is cached since last call !!");
                        // Already cached: success with the payout and no new request.
                        callbacks.onSuccess(amount);
                    }
                } else {
                    callbacks.onFailure("Ad Caching Failed");
                }
            } else {
                Log.i(TAG, "Non rewarded video is not supported !");
                callbacks.onFailure("Invalid Ad Config. Non rewarded video is not supported !");
            }
        } catch (Throwable e) {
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
        } else {
            try {
                Intent fyberIntent = new Intent(context, FyberActivity.class);
                // Only the config and the network info go into the launch intent as extras;
                // showing does not clear the held intent here.
                fyberIntent.putExtra("adRequestInfo", config);
                fyberIntent.putExtra("network", adNetworkInfo);
                context.startActivity(fyberIntent);
            } catch (Throwable e) {
                Log.e(TAG, "Play Ad Failed", e);
                requestFailed("Play Ad Failed !");
            }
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
     * Currency results go to the same callback object as the video request, with
     * notifyUserOnReward set to false.
     */
    private VirtualCurrencyRequester getVirtualCurrencyRequester(AdRequestCallback adRequestCallback) {
        return VirtualCurrencyRequester.create(adRequestCallback).notifyUserOnReward(false);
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
                    RewardedVideoRequester
                            .create(adRequestCallback)
                            .withVirtualCurrencyRequester(getVirtualCurrencyRequester(adRequestCallback))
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
     * Handles both the video request and its currency request; only the video-request methods
     * check isTimedOut and pendingRequest.
     */
    private class AdRequestCallback implements RequestCallback, VirtualCurrencyCallback {
        private AdConfig adConfig;


        AdRequestCallback(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onAdAvailable(Intent intent) {
            // An intent that comes after a timeout, or for an earlier fetch, is not kept: no config
            // holds it.
            if (!isTimedOut && this == pendingRequest) {
                setIntent(intent);
                isTimedOut = true;
                // For example, with a payout of 5.0 a VIDEO-format config reports 5.0, and any
                // other format reports 0.0.
                if (AdFormat.VIDEO == adConfig.adFormat) {
                    cacheCallback.onSuccess(amount);
                } else {
                    cacheCallback.onSuccess(0.0);
                }
            }
        }

        @Override
        public void onAdNotAvailable(com.fyber.ads.AdFormat adFormat) {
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

        @Override
        public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
            Log.e(TAG, virtualCurrencyErrorResponse.getErrorMessage());
            // A currency error is not gated: it clears the cached intent and config and goes to
            // the show callback of the latest showAd, whatever the state of the fetch.
            requestFailed(virtualCurrencyErrorResponse.getErrorMessage());
        }

        @Override
        public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
            Log.i(TAG, "onRewardedVideoCompleted. Rewarded amount: " + virtualCurrencyResponse.getDeltaOfCoins());
            // The coin delta from the SDK is forwarded with this request's config and the network
            // info, without checking pendingRequest or isTimedOut.
            AdManager.getInstance().adGratified(adConfig, virtualCurrencyResponse.getDeltaOfCoins(), adNetworkInfo);
        }
    }

    /**
     * Clears the cached ad and reports to the callback stored by the latest showAd call; it is
     * reached from showAd and from currency errors.
     */
    private void requestFailed(String errorMessage) {
        intent = null;
        fyberAdConfig = null;
        showFailCallback.onFailure(errorMessage);
    }

}
