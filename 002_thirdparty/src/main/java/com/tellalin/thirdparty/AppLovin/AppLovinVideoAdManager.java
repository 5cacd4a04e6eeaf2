/*
 * Wraps AppLovin's incentivized interstitial (rewarded video) behind fetch, show, availability and
 * timeout calls, bound to one AdConfig at a time through appLovinAdConfig. fetchAd stores the
 * caller's callback and starts a preload; the load result arrives later on an AppLovinListener,
 * whose adReceived or failedToReceiveAd answers the stored callback at most once, guarded by
 * isTimedOut. notifyCachingTimeout sets the same flag so a late load result is dropped, and
 * discards the ad object and binding. showAd plays a ready ad with a fresh listener that reports
 * display, skip or completion, reward and close to the AdManager singleton.
 */
package com.tellalin.thirdparty.AppLovin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.Map;

public class AppLovinVideoAdManager {

    private static final String TAG = AppLovinVideoAdManager.class.getName();
    /**
     * Shared SDK object used for both preload and show; set to null after any failure so the next
     * fetch creates a new one.
     */
    private AppLovinIncentivizedInterstitial incentivizedInterstitial;
    private AdNetworkInfo adNetworkInfo = null;
    private AdConfig appLovinAdConfig;
    /**
     * True when no fetch is waiting for a load result: set by a delivered result, a timeout or a
     * failed fetch, and cleared right after a preload starts.
     */
    private boolean isTimedOut = false;
    /**
     * Callback of the latest fetch; every listener answers this field, so a newer fetch replaces
     * the one an older preload would answer.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Amount reported on fetch success and to adGratified; shared by all listeners, so a verified
     * amount carries over to later fetches.
     */
    private double amount = 0.0;

    public AppLovinVideoAdManager(AdNetworkInfo adNetworkInfo, double amountAd) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amountAd;
    }

    /**
     * Only rewarded configs are accepted; the answer is either immediate (cached or rejected) or
     * delivered later by the listener after preload.
     */
    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback,
                        Context context) {
        Log.i(TAG, "Cache Ad called.");
        try {

            if (!adConfig.isRewarded) {
                Log.i(TAG, "Non rewarded video is not supported !");
                callback.onFailure("Invalid Ad Config.");
                return;
            }

            final AppLovinListener listener = new AppLovinListener(adConfig);

            // An ad object bound to another config blocks this fetch instead of replacing that
            // config.
            if (incentivizedInterstitial != null && appLovinAdConfig != null && !appLovinAdConfig
                    .equals(adConfig)) {
                // No caching
                callback.onFailure("Cache Ad Failed !");
                return;
            }

            if (incentivizedInterstitial != null && appLovinAdConfig != null && appLovinAdConfig
                    .equals(adConfig)
                    && incentivizedInterstitial.isAdReadyToDisplay()) {
                // We already have the video for this config
                Log.i(TAG, "Video is cached since last call !!");
                // A cached ad succeeds at once with the current amount, without preloading again.
                callback.onSuccess(amount);
                return;
            }


            // Only binds when nothing is bound; an existing matching binding is kept.
            if (appLovinAdConfig == null) {
                appLovinAdConfig = adConfig.clone();
            }
            // Stored before preload so the asynchronous listener can answer this caller.
            this.callback = callback;

            if (incentivizedInterstitial == null) {
                Log.i(TAG, "Creating incentivized interstitial !!");
                incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(context);
            }

            incentivizedInterstitial.preload(listener);
            // Clearing the flag arms the one-shot guard checked in adReceived and
            // failedToReceiveAd.
            this.isTimedOut = false;

        } catch (Throwable e) {
            incentivizedInterstitial = null;
            appLovinAdConfig = null;
            // The failure is reported here, so setting the flag keeps any late listener result
            // from answering the callback again.
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(final AdConfig config, final Callbacks.WithOnlyFailure<String> callback,
                       final  Context context) {
        Log.i(TAG, "Play Ad called.");
        try {
            // Passes when the bound config matches or nothing is bound yet; otherwise the ad is
            // not shown.
            if ((appLovinAdConfig != null && appLovinAdConfig.equals(config))
                    || (appLovinAdConfig == null)) {

                if (appLovinAdConfig == null) {
                    appLovinAdConfig = config.clone();
                }
                if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                    final AppLovinListener listener = new AppLovinListener(config);
                    // One listener serves as reward, playback, display and click listener, so all
                    // events are reported against the config passed to showAd.
                    incentivizedInterstitial.show((Activity) context, listener, listener, listener, listener);
                } else {
                    Log.i(TAG, "No rewarded ad is currently available!!");
                    requestFailed("Ad Not Available !", callback);
                }

            } else {
                Log.i(TAG, "Wrong Info Passed After caching !");
                requestFailed("Ad Not Available !", callback);
            }
        } catch (Throwable e) {
            requestFailed("Ad Not Available !", callback);
        }
    }

    /**
     * Reports first, then drops the ad object and binding so the next fetch creates a new
     * interstitial.
     */
    void requestFailed(String message, Callbacks.WithOnlyFailure<String> callback) {
        callback.onFailure(message);
        // Cleaning up
        incentivizedInterstitial = null;
        appLovinAdConfig = null;
    }

    /**
     * Needs no context because readiness is asked of the held ad object; a null object or a
     * throwable gives false.
     */
    public boolean checkAdAvailable(AdConfig adConfig) {


        try {

            if ((appLovinAdConfig != null && appLovinAdConfig.equals(adConfig))
                    || (appLovinAdConfig == null)) {
                if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                    return true;
                } else
                    return false;
            } else
                return false;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        return false;
    }

    /**
     * Ends a pending fetch from outside: it only logs and resets state, and sends nothing through
     * the stored callback.
     */
    public void notifyCachingTimeout() {
        incentivizedInterstitial = null;
        appLovinAdConfig = null;
        isTimedOut = true;
        final String reason = "Time Out In Fetching Video";
        Log.e(TAG, reason);
    }

    /**
     * Created once per fetch and once per show; each instance keeps the config it was made for and
     * reports AdManager events against it.
     */
    private class AppLovinListener implements AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener,
            AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdClickListener {

        private final AdConfig adConfig;

        AppLovinListener(AdConfig config) {
            this.adConfig = config;
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            Log.i(TAG, "adClicked!");
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            Log.i(TAG, "adDisplayed !!");
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // Only the close is reported here; completion or skip comes from videoPlaybackEnded.
            Log.i(TAG, "adHidden !!");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            Log.i(TAG, "adReceived !!");
            // The first load result wins: after a timeout or an earlier result the flag is already
            // true and this arrival is ignored.
            if (!isTimedOut) {
                isTimedOut = true;
                if (adConfig.isRewarded) {
                    callback.onSuccess(amount);
                } else {
                    callback.onSuccess(0.0);
                }
            }
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            Log.i(TAG,"failedToReceiveAd !"+errorCode);
            // Look at AppLovinErrorCodes.java for list of error codes.

            String reason;
            // Codes not listed here get "Unspecified Error !", and the three file-cache codes
            // share one reason.
            switch (errorCode) {
                // Internal Error Codes
                case -300:
                    reason = "Requested for a rewarded video before one was available.";
                    break;

                case -500:
                    reason = "Reward validation requested timed out.";
                    break;

                case -400:
                    reason = "Unknown server-side error.";
                    break;

                case -600:
                    reason = "User exited out of the video.";
                    break;

                case -102:
                    reason = "Network conditions prevented the SDK from receiving an ad.";
                    break;

                case -6:
                    reason = "Failure to render an ad on screen.";
                    break;

                case 204:
                    reason = "No Campaigns from Applovin.";
                    break;

                case -202:
                case -201:
                case -200:
                    reason = "Attempt to cache a resource to the filesystem failed.";

                    break;

                default:
                    reason = "Unspecified Error !";
            }
            Log.i(TAG, "Could not show ad from AppLovin for reason: " + reason);
            // Same one-shot guard as adReceived, so a timed-out fetch is not answered a second
            // time.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure(reason);
            }
            // The ad object is dropped whatever the guard says, but the config binding is kept.
            incentivizedInterstitial= null;
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
            if (adConfig.isRewarded) {
                Log.i(TAG, "userRewardVerified !!");

                try {
                    // The verified amount is read as a String and parsed; for example "5" becomes
                    // 5.0. A parse failure or a non-String value is caught, and the previous
                    // amount is kept.
                    if (map.containsKey("amount")) {
                        amount = Double.parseDouble((String) map.get("amount"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse amount", e);
                }

                // The reward is reported on every verification, with the parsed or previous
                // amount.
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map map) {
            Log.i(TAG, "userOverQuota!!");
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
            Log.i(TAG, "userRewardRejected!!");
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
            Log.i(TAG, "validationRequestFailed!!");
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            Log.i(TAG, "userDeclinedToViewAd!!");
            // Declining is reported as a close with no display event before it.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            Log.i(TAG, "videoPlaybackBegan !");

            // Display is reported when playback begins, not in adDisplayed.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean
                fullyWatched) {
            Log.i(TAG, "videoPlaybackEnded!! PercentageViewed :" + percentViewed + " fullywatched: " + fullyWatched);
            // Only fullyWatched decides between skip and completion; percentViewed is only logged.
            if (!fullyWatched) {
                AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);

            } else {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);

            }
        }
    }

}
