/*
 * Adapts the InMobi SDK to the AdNetwork interface for interstitial ads, rewarded or not.
 * initNetwork initializes the SDK with an account id and a default coin amount from the network's
 * custom data. cacheAd resolves a numeric placement, either from a per-screen JSON mapping or from
 * the screen name itself. It then reports an interstitial already in adMap or starts a load, whose
 * InMobiAdListener answers the callback once. showAd and checkAdAvailability look up the loaded
 * interstitial in adMap. inmobiAdConfig marks the config that currently owns the network: cacheAd
 * and checkAdAvailability refuse a different config until a close or failure clears it.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class InMobiNetwork implements AdNetwork {

    private static final String TAG = InMobiNetwork.class.getName();
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Interstitials whose load succeeded, keyed by placement id; an entry is removed when its ad
     * is dismissed or fails to display.
     */
    private Map<Long, InMobiInterstitial> adMap = new HashMap<>();
    /**
     * Listeners whose load is still pending, keyed by config, so that notifyCachingTimeout can
     * find the right one; an entry leaves on load success, load failure, timeout or a failed
     * start.
     */
    private Map<AdConfig, InMobiAdListener> listenerMap = new HashMap<>();
    private static final String ACCOUNT_ID_KEY = "AccountId";
    /**
     * Key for the default reward amount; onAdRewardActionCompleted reads the same name from the
     * SDK's reward data.
     */
    private static final String CURRENCY_KEY = "coins";
    private double amount = 0;
    /**
     * Clone of the config that currently owns the network; null means the network is free.
     */
    private AdConfig inmobiAdConfig;

    /**
     * adNetworkInfo is assigned only after the early-return checks pass, so a call that stops
     * early leaves it unchanged. isInitialized is set only after InMobiSdk.init returns, so a call
     * that throws can be retried.
     */
    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        Log.i(TAG, "init network called!!");
        synchronized (InMobiNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "InMobi init network already initialized!!");
                return;
            }
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error ! Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                return;
            }

            // The SDK's log level follows the app's debugging switch.
            if (TellalinAds.Debugging.isEnabled()) {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }
            adNetworkInfo = info;
            if (extrasAreValid()) {
                String accountId = adNetworkInfo.getCustomData().get(ACCOUNT_ID_KEY);
                if (adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                    try {
                        // An unparsable amount is logged and amount keeps its previous value,
                        // initially 0.
                        amount = Double.parseDouble(adNetworkInfo.getCustomData().get(CURRENCY_KEY));
                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse currency", e);
                    }
                }
                try {
                    InMobiSdk.init((Activity) context, accountId);
                    Log.i(TAG, "init network initialized !!");
                    Log.i(TAG, "SDK version " + InMobiSdk.getVersion());
                    isInitialized = true;
                } catch (Throwable e) {
                    Log.e(TAG, "SDK Failed", e);
                    Log.e(TAG, "Init Configurations Error!");
                }
            } else {
                Log.e(TAG, "Init Configurations Error!");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean sdkEnabled() {
        try {
            Class.forName("com.inmobi.ads.InMobiAdRequestStatus");
            Class.forName("com.inmobi.ads.InMobiInterstitial");
            Class.forName("com.inmobi.sdk.InMobiSdk");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
    }

    /**
     * True only when custom data exists and contains an account id.
     */
    private boolean extrasAreValid() {
        return adNetworkInfo != null
                && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(ACCOUNT_ID_KEY);
    }

    /**
     * Result of the screen-mapping lookup; an empty placementId means the screen has no mapping,
     * and callers then parse the screen name as the placement.
     */
    private class Placement {
        String placementId = "";
        boolean isRewarded;
        boolean isNonRewarded;
    }

    /**
     * Looks up config.screenName in the JSON stored under "screens_mapping_data". That value is
     * itself a JSON string: "network_screen" gives the placement, and "incent" or "non_incent"
     * equal to 1 allows rewarded or non-rewarded use. For example,
     * {"main":"{\"network_screen\":\"123\",\"incent\":1}"} gives placement 123, rewarded only.
     * Malformed JSON is logged and yields an empty placement.
     */
    private Placement getPlacement(AdConfig config) {
        Placement placement = new Placement();
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    placement.placementId = mapObj.optString("network_screen");
                    placement.isRewarded = mapObj.optInt("incent") == 1;
                    placement.isNonRewarded = mapObj.optInt("non_incent") == 1;
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }
        return placement;
    }

    /**
     * Accepts only interstitial configs, and refuses any config other than the one that owns the
     * network. If an ad is already loaded for the placement, it succeeds at once with the reward
     * amount; otherwise it starts a load. A non-numeric placement or screen name makes parseLong
     * throw, which is reported as a caching failure.
     */
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.i(TAG, "caching called ! ");
        if (AdFormat.INTERSTITIAL != config.adFormat) {
            callbacks.onFailure("Invalid Request !");
            return;
        } else if ((inmobiAdConfig != null) && (!inmobiAdConfig.equals(config))) {
            callbacks.onFailure("Cache Ad Failed !");
            return;
        }

        try {
            if (inmobiAdConfig == null) {
                inmobiAdConfig = config.clone();
            }
            Placement placement = getPlacement(config);

            if (placement.placementId.length() > 0) {
                // Rejects only when the placement allows the opposite kind and not this one.
                // Tracing the two terms: a rewarded config against incent 0 and non_incent 1
                // fails, while a placement with both flags 0 or both flags 1 is accepted for
                // either kind.
                if (config.isRewarded != placement.isRewarded && !config.isRewarded != placement.isNonRewarded) {
                    Log.e(TAG, "Invalid Placement Id");
                    inmobiAdConfig = null;
                    callbacks.onFailure("Invalid Placement Id: Caching Failed ");
                } else {
                    long placementId = Long.parseLong(placement.placementId);
                    if (adMap.containsKey(placementId)) {
                        if (config.isRewarded) {
                            // The current default amount for rewarded configs, 0 for others.
                            callbacks.onSuccess(amount);
                        } else {
                            callbacks.onSuccess((double) 0);
                        }
                    } else {
                        startFetchingAd(config, placementId, callbacks);
                    }
                }
            } else {
                long placementId = Long.parseLong(config.screenName);
                if (adMap.containsKey(placementId)) {
                    if (config.isRewarded) {
                        callbacks.onSuccess(amount);
                    } else {
                        callbacks.onSuccess((double) 0);
                    }
                } else {
                    startFetchingAd(config, placementId, callbacks);
                }
            }

        } catch (Exception e) {
            inmobiAdConfig = null;
            Log.e(TAG, e.getMessage(), e);
            callbacks.onFailure("Caching Failed ");
        }
    }


    /**
     * Resolves the placement the same way cacheAd does and shows only an interstitial that is in
     * adMap and reports ready. Every failure, including a parse error, releases inmobiAdConfig
     * through requestFailed.
     */
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "InMobi show called !");
        try {

            if (AdFormat.INTERSTITIAL != config.adFormat) {
                requestFailed("Invalid Ad Format.Play Ad Failed", failureCallback);
                return;
            }

            if (inmobiAdConfig == null) {
                inmobiAdConfig = config.clone();
            }

            Placement placement = getPlacement(config);
            // Falls back to the screen name as cacheAd does, so both find the same adMap key; for
            // example, screen "1234" gives key 1234L.
            if (placement.placementId.length() == 0) {
                placement.placementId = config.screenName;
            }
            long placementValue = Long.parseLong(placement.placementId);

            InMobiInterstitial interstitial = adMap.get(placementValue);
            if (interstitial != null && interstitial.isReady()) {
                interstitial.show();
            } else {
                Log.i(TAG, "No interstitial is currently available!!");
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Play Ad Failed", e);
            requestFailed("Play Ad Failed !", failureCallback);
        }
    }


    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Succeeds, with no campaign, only when a ready interstitial exists for the resolved
     * placement. A wrong format or a different owning config fails at once, and exceptions fall
     * through to the final failure.
     */
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {

            if (AdFormat.INTERSTITIAL != config.adFormat) {
                callbacks.onFailure("Invalid Ad Format. Ad Not Available");
                return;
            } else if ((inmobiAdConfig != null) && (!inmobiAdConfig.equals(config))) {
                callbacks.onFailure("Ad Not Available.");
                return;
            }

            Placement placement = getPlacement(config);
            if (placement.placementId.length() == 0) {
                placement.placementId = config.screenName;
            }
            long placementValue = Long.parseLong(placement.placementId);
            InMobiInterstitial interstitial = adMap.get(placementValue);
            if (interstitial != null && interstitial.isReady()) {
                Log.d(TAG, "InMobi ad is available and ready !!");
                callbacks.onSuccess(null);
                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callbacks.onFailure("Ad Not Available.");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");

    }

    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Only a config with a pending load has a listener; once its load has answered, the entry is
     * gone and the call does nothing.
     */
    public void notifyCachingTimeout(AdConfig adConfig) {
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return amount;
        } else {
            return 0;
        }
    }

    public boolean supportsAdConfig(AdConfig config) {
        return (AdFormat.INTERSTITIAL == config.adFormat);
    }

    public boolean isInitialised() {
        return isInitialized;
    }

    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        inmobiAdConfig = null;
        failureCallback.onFailure(msg);
    }


    /**
     * Builds a listener bound to this config, placement and callback, creates the interstitial on
     * the ad manager's assigned activity, and starts loading. The listener is registered only
     * after load() returns; if construction or loading throws, the config is released and the
     * callback fails.
     */
    private void startFetchingAd(AdConfig config, long placement, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        try {
            InMobiAdListener listener = new InMobiAdListener(config, placement, callbacks);
            InMobiInterstitial interstitial = new InMobiInterstitial(AdManager.getInstance().getAssignedActivity(),
                    placement,
                    listener);
            interstitial.load();
            listenerMap.put(config, listener);
        } catch (Throwable e) {
            inmobiAdConfig = null;
            Log.e(TAG, e.getMessage(), e);
            callbacks.onFailure("Caching Failed ");
            listenerMap.remove(config);
        }
    }

    /**
     * One listener per load request. Its own isTimedOut makes the cache callback fire at most
     * once: on load success, on load failure, or not at all after a timeout. Later display events
     * go to AdManager with the config captured at load time.
     */
    private class InMobiAdListener implements InMobiInterstitial.InterstitialAdListener2 {

        private final long placement;
        private AdConfig adConfig;
        private boolean isTimedOut = false;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;

        InMobiAdListener(AdConfig config, long value,
                         Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
            adConfig = config;
            placement = value;
            callback = callbacks;

        }

        void notifyTimeout() {
            // Blocks any later load result from reaching the callback; a successful load still
            // reaches adMap.
            isTimedOut = true;
            String reason = "Time Out In Fetching Ad";
            Log.e(TAG, reason);
            listenerMap.remove(adConfig);
        }

        /**
         * For rewarded configs, reports completion, replaces the default amount with the SDK's
         * "coins" value when it parses, and grants that amount. A missing or non-numeric value is
         * logged, and the previous amount is granted instead.
         */
        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            Log.i(TAG, " onAdRewardActionCompleted !!");

            if (adConfig.isRewarded) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                try {
                    amount = Double.parseDouble((String) map.get("coins"));
                } catch (Exception e) {
                    Log.e(TAG, "Could not parse currency", e);
                }
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        /**
         * Handled like a close: the owner is released and the loaded ad is dropped, so the next
         * cacheAd for this placement starts a fresh load.
         */
        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            Log.i(TAG, " onAdDisplayFailed !!");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            inmobiAdConfig = null;
            adMap.remove(placement);
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            Log.i(TAG, " onAdDisplayed !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        /**
         * Removing the entry from adMap makes the next cacheAd for this placement load again, not
         * report the dismissed ad.
         */
        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            Log.i(TAG, " onAdDismissed !!");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            inmobiAdConfig = null;
            adMap.remove(placement);
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            Log.i(TAG, "onAdInteraction !!");
        }

        /**
         * Answers the callback only if there has been no timeout and no earlier answer, but always
         * stores the interstitial, so a late load can still be shown or reported by a later
         * cacheAd.
         */
        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            Log.i(TAG, "onAdLoadSucceeded !!");
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                if (adConfig.isRewarded) {
                    callback.onSuccess(amount);
                } else {
                    callback.onSuccess((double) 0);
                }
            }
            adMap.put(placement, inMobiInterstitial);
        }

        /**
         * After a timeout a failure is only logged; otherwise the owner is released and the SDK's
         * message is passed to the callback.
         */
        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                   InMobiAdRequestStatus inMobiAdRequestStatus) {
            Log.i(TAG, "Request status: " + inMobiAdRequestStatus.getMessage()
                    + "code: " + inMobiAdRequestStatus.getStatusCode());
            if (!isTimedOut) {
                inmobiAdConfig = null;
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onFailure(inMobiAdRequestStatus.getMessage());
            }
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            Log.i(TAG, "onAdReceived !!");
        }

        /**
         * Leaving the application is reported to AdManager as a skip.
         */
        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
        }
    }
}
