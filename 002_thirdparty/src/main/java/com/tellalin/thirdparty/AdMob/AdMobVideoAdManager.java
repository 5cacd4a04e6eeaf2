/*
 * Loads and shows AdMob rewarded video ads for the SDK, keyed by the ad unit ID resolved from the
 * network's screen-mapping JSON. fetchAd starts a load and parks the fetch callback in a field.
 * The inner listener later stores the loaded ad in adMap and answers that callback once, with the
 * shared isTimedOut flag keeping a late result from reporting after a timeout or an earlier
 * result. showAd and isVideoAvailable read adMap, and all three entry points refuse an AdConfig
 * other than the one held in adMobAdConfig until a close, failure or timeout clears it. Display,
 * completion, close and reward events go to the AdManager singleton.
 */
package com.tellalin.thirdparty.AdMob;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages AdMob Video Ads. (SDK level implementation of AdMob Sdk).
 */
public class AdMobVideoAdManager {
    private static final String TAG = AdMobVideoAdManager.class.getName();

    /**
     * To Check the status of Ad.
     */
    private boolean isTimedOut;

    /**
     * Loaded rewarded video ads by ad unit ID.
     */
    private Map<String, RewardedVideoAd> adMap = new HashMap<>();

    /**
     * Network ID required to access the required adapters.
     */
    private AdNetworkInfo adNetworkInfo;

    /**
     * Callback to report the status of ad.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    /**
     * Used to test if request source is from test device.
     */
    private String testDeviceId = "";

    /**
     * AdConfig of the request currently in progress.
     */
    private AdConfig adMobAdConfig = null;

    /**
     * Ad provides configurable virtual currency (Reward) amount.
     */
    private double amount;

    /**
     * AdMob video ad manager constructor.
     *
     * @param adNetworkInfo Network Id and other variables required to access the ads.
     */
    public AdMobVideoAdManager(AdNetworkInfo adNetworkInfo, String testDeviceId,
                               double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
        this.amount = amount;
    }

    /**
     * Caches AdMob ad based on their ad unit ID.
     */
    public void fetchAd(AdConfig adConfig,
                        Callbacks.WithSuccessAndFailure<Double, String> callback,
                        Context context) {
        Log.i(TAG, " cache Ad called !");
        // Each fetch makes its own listener holding this adConfig, and the display, close and
        // reward events it later forwards report that config.
        AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
        try {
            String adUnitId = getAdUnitId(adConfig);
            // Empty when the mapping marks the screen with incent other than 1, which returns ""
            // with no fallback, or when the fallback screen name is itself empty or null.
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // Only one config may be active at a time: a different config is refused without
            // touching any state, while one equal to the held config proceeds.
            if (this.adMobAdConfig != null
                    && !adConfig.equals(this.adMobAdConfig)) {
                /**
                 * If adConfig mismatches then callback gets triggered by failure.
                 */
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            // The held config stays set until a close, a load failure, a show failure, an
            // exception or notifyCachingTimeout sets it back to null.
            if (this.adMobAdConfig == null) {
                this.adMobAdConfig = adConfig.clone();
            }
            // An ad already loaded for this unit answers at once with the configured amount and
            // leaves the stored callback unchanged.
            RewardedVideoAd rewardedAd = adMap.get(getAdUnitId(adConfig));
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                callback.onSuccess(amount);
                return;
            }

            // Only the latest callback is kept, and the listener reads this field when the load
            // finishes, so a newer fetch receives the result of an older pending one.
            this.callback = callback;
            RewardedVideoAd mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            adMobAdListener.setAdUnitID(adUnitId);
            adMobAdListener.setInterstitialAd(mRewardedVideoAd);
            AdRequest adRequest = null;
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            if ((this.testDeviceId != null) && (this.testDeviceId.length() > 0)) {
                // testDeviceId may list several IDs separated by commas, for example "a,b"
                // registers a and b. split does not trim, so spaces around the commas stay part of
                // each ID.
                List<String> list = Arrays.asList(this.testDeviceId.split(","));
                for (String s : list) {
                    Log.d(TAG, "Test Device Id for AdMob: " + s);
                    adRequestBuilder.addTestDevice(s);
                }
                adRequest = adRequestBuilder.build();
                mRewardedVideoAd.loadAd(adUnitId, adRequest);
            } else {
                mRewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().
                        build());
            }
            // Cleared so that the listener's first load result is delivered. It is set true again
            // as soon as a result or a timeout is handled.
            isTimedOut = false;
            mRewardedVideoAd.setRewardedVideoAdListener(adMobAdListener);
        } catch (Throwable e) {
            // Any throwable ends the fetch: the config is released and isTimedOut is set so that a
            // late listener event does not report a second result.
            this.adMobAdConfig = null;
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    @SuppressWarnings("unused")
    public void showAd(AdConfig adConfig,
                       Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "AdMob show Interstitial called!!");
        String adUnitId = "";
        try {
            adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !",
                        failureCallback);
                return;
            }
            // A mismatched config fails without releasing adMobAdConfig, unlike the other failure
            // paths of showAd, which go through requestFailed.
            if (this.adMobAdConfig != null && !adConfig.equals(this.adMobAdConfig)) {
                failureCallback
                        .onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (this.adMobAdConfig == null)
                this.adMobAdConfig = adConfig.clone();

            RewardedVideoAd interstitialAd = adMap.get(adUnitId);
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                // show() only starts playback. Open, reward and close events arrive later through
                // the listener attached when this ad was fetched.
                interstitialAd.show();
            } else {
                Log.i(TAG, "No Ad is currently available!!");
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            adMap.remove(adUnitId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    /**
     * Releases the held config before reporting, so that the next fetch may use a different
     * AdConfig.
     */
    private void requestFailed(String string,
                               Callbacks.WithOnlyFailure<String> failureCallback) {
        this.adMobAdConfig = null;
        failureCallback.onFailure(string);
    }

    /**
     * Checks for the availability of the ads based on their AdUnit ID.
     *
     * @return availability of ads.
     */
    public boolean isVideoAvailable(AdConfig adConfig) {
        // Never throws and never changes state. A mismatched config or any exception reads as
        // unavailable.
        try {
            String zoneId = getAdUnitId(adConfig);
            if (!TextUtils.isEmpty(zoneId)) {
                if (this.adMobAdConfig != null
                        && !adConfig.equals(this.adMobAdConfig)) {
                    Log.e(TAG,
                            "Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }

            RewardedVideoAd rewardedAd = adMap.get(getAdUnitId(adConfig));
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                Log.d(TAG, "AdMob ad is available and ready !!");
                return true;
            } else
                return false;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        return false;
    }

    /**
     * Retrieves the AdUnitID for Ad.
     *
     * @return AdUnitID of Ad.
     */
    private String getAdUnitId(AdConfig adConfig) {
        // Example: with screens_mapping_data {"home":{"incent":1,"network_screen":" unit1 "}} and
        // screenName home, the result is unit1 after trimming. A screen without an entry, a
        // missing network_screen or unparsable JSON falls back to screenName.
        String adUnitId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonBody = new JSONObject(adNetworkInfo.getCustomData().get(
                        "screens_mapping_data"));
                String mapData = jsonBody.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);

                    // optInt yields 0 when incent is missing, so an entry without the flag is
                    // rejected like a non-rewarded one.
                    int isVideo = mapObj.optInt("incent");
                    if (isVideo != 1) {
                        Log.e(TAG, "Failed.Requesting non rewarded video from admob.");
                        return adUnitId;
                    }

                    adUnitId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }

        return adUnitId;
    }

    /**
     * After this, a load that still completes stores its ad in adMap but no longer calls back.
     * adMobAdConfig is freed so that another config can fetch.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Ad";
        this.adMobAdConfig = null;
        Log.e(TAG, reason);
    }

    /**
     * Reports the Ad state to the AdManager and the fetch callback.
     */
    private class AdMobAdListener implements RewardedVideoAdListener {
        /**
         * adUnitID and videoAd are set by fetchAd after construction, and the load event files
         * videoAd under this ID.
         */
        private String adUnitID = "";
        private RewardedVideoAd videoAd = null;

        void setAdUnitID(String adUnitID) {
            this.adUnitID = adUnitID;
        }

        void setInterstitialAd(RewardedVideoAd interstitialAd) {
            this.videoAd = interstitialAd;
        }

        private final AdConfig adConfig;

        AdMobAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.i(TAG, " onAdLoadSucceeded !!");
            // Stored even after a timeout, so a late ad can still be shown or reported as
            // available.
            adMap.put(adUnitID, videoAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(amount);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.i(TAG, " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.i(TAG, "onAdClosed !");
            // A close removes the used ad and frees the config. adCompleted is always reported
            // before adClosed here.
            adMap.remove(adUnitID);
            AdMobVideoAdManager.this.adMobAdConfig = null;
            isTimedOut = true;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // The gratified amount comes from AdMob's RewardItem, not from the configured amount
            // passed to fetch callbacks.
            if(adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, rewardItem.getAmount(), adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // A failure after a timeout or an earlier result is ignored, and adMap is left as it
            // was.
            if (!isTimedOut) {
                AdMobVideoAdManager.this.adMobAdConfig = null;
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
            }
        }
    }
}
