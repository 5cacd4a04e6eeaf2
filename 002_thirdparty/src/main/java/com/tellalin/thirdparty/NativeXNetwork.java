/*
 * Connects the Tellalin ad manager to the NativeX monetization SDK for video and interstitial ads.
 * initNetwork checks that the SDK classes load, reads the app id and an optional reward amount
 * from the network's custom data, and starts a NativeX session; the session callback is what marks
 * the network ready. cacheAd turns the Tellalin screen into a NativeX placement through
 * getPlacement, then either reports an ad that is already ready or starts a fetch whose AdListener
 * answers the caller's callback later. The single adConfig slot ties caching, availability checks
 * and showing together: only the config that claimed it while caching passes the equality checks
 * in showAd and checkAdAvailability. The end of a shown ad, or a failed or timed-out fetch for
 * that config, frees the slot again.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;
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

/**
 * Adapter from the Tellalin AdNetwork contract to the NativeX SDK. It keeps one cache slot (adConfig)
 * per instance: only the config held there can be shown or reported available.
 */
@Keep
public class NativeXNetwork implements AdNetwork, SessionListener {

    private static final String TAG = NativeXNetwork.class.getName();
    private static final String APP_ID_KEY = "appId";
    /**
     * Custom-data key whose value is parsed as the reward amount that caching callbacks and
     * getAdVC report for rewarded ads.
     */
    private static final String CURRENCY_KEY = "amount";
    private Context context = null;
    /**
     * Initialization state: -1 not started, 0 session requested, 1 session created. Only 1 counts
     * as initialised, while both 0 and 1 make a later initNetwork call return early.
     */
    private int initialized = -1;
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Reward amount, parsed from custom data at init. When a rewarded ad pays out it is replaced
     * with the redeemed amount.
     */
    private double amount = 0.0;
    /**
     * The one cache slot; null means free. It is set to a clone of a config during caching and
     * cleared when a shown ad ends, when a fetch for that config fails or times out, or when
     * caching or showing throws.
     */
    private AdConfig adConfig;
    /**
     * Pending fetch listeners keyed by the config that started them, so notifyCachingTimeout can
     * reach the right one. Entries are removed once a fetch reports or times out.
     */
    private Map<AdConfig, AdListener> listenerMap = new HashMap<AdConfig, AdListener>();

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Log.i(TAG, "init network called !");
        // Locks on the class, so initNetwork calls on different instances run one at a time, while
        // the state checked below belongs to this instance.
        synchronized (NativeXNetwork.class) {
            if (initialized == 1 || initialized == 0) {
                Log.i(TAG, "network already initialized or initializing !");
                return;
            }
            // Returns before any NativeX call when the SDK classes are missing, leaving the state
            // at -1 so a later call can try again.
            if (!sdkEnabled()) {
                Log.e(TAG, " Init Error!");
                return;

            }
            // The context is stored before the activity check because getSuitableActivity falls
            // back to it when the ad manager has no assigned activity.
            this.context = context;
            if (getSuitableActivity() == null) {
                Log.e(TAG, " Activity Init Error!");
                return;
            }
            MonetizationManager.enableLogging(TellalinAds.Debugging.isEnabled());
            this.adNetworkInfo = adNetworkInfo;
            if (extrasAreValid()) {
                String appId = this.adNetworkInfo.getCustomData().get(APP_ID_KEY);
                // The amount is optional: a missing key or an unparsable value leaves it at 0.0.
                if (this.adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY))
                    try {
                        amount = Double.parseDouble(adNetworkInfo.getCustomData().get(CURRENCY_KEY));
                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse currency", e);
                    }
                try {
                    MonetizationManager.createSession(context, appId, this);
                } catch (Throwable t) {
                    Log.e(TAG, "SDK Failed", t);
                    Log.e(TAG, "Init Configurations Error !");
                    return;
                }
                Log.i(TAG, "network initialized !");
                Log.i(TAG, " SDK version " + MonetizationManager.getSDKVersion());
                // Set to 0, not 1: the network is reported initialised only after
                // createSessionCompleted confirms the session.
                initialized = 0;
            } else {
                Log.e(TAG, "Init Configurations Error !");
            }
        }

    }

    /**
     * Prefers the activity assigned to the ad manager, otherwise the stored context if it is an
     * Activity. A null result makes init, caching, showing and availability checks fail.
     */
    private Activity getSuitableActivity() {
        if (AdManager.getInstance().getAssignedActivity() != null)
            return AdManager.getInstance().getAssignedActivity();
        else if (context instanceof Activity)
            return (Activity) context;
        else
            return null;
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Returns false when any of the four named classes cannot be loaded. Catching Throwable also
     * covers linkage errors, not only ClassNotFoundException.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.nativex.monetization.MonetizationManager");
            Class.forName("com.nativex.monetization.enums.AdEvent");
            Class.forName("com.nativex.monetization.enums.NativeXAdPlacement");
            Class.forName("com.google.gson.Gson");
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
        return true;
    }

    /**
     * Valid only when custom data exists and holds the app id key; the currency key may be absent.
     */
    private boolean extrasAreValid() {
        return adNetworkInfo != null
                && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(APP_ID_KEY);
    }

    /**
     * Only a created session moves the state to 1; the offer-wall flag and the error text are not
     * used.
     */
    @Override
    public void createSessionCompleted(boolean sessionCreated, boolean offerWallEnabled, String error) {
        if (sessionCreated)
            initialized = 1;
    }

    /**
     * Maps a Tellalin screen to a NativeX placement using the optional screens_mapping_data JSON,
     * keyed by screen name, whose entries carry non_incent, incent and network_screen fields.
     * Example: a rewarded config on a screen mapped to incent 1 and network_screen "Level End"
     * yields "Level End". With incent 0 the result is "", which every caller treats as an invalid
     * placement.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName, "");
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isNonIncent = mapObj.optInt("non_incent");
                    int isIncent = mapObj.optInt("incent");
                    // && binds tighter than ||, so this reads as (non-incent allowed and config
                    // not rewarded) or (incent allowed and config rewarded).
                    if (isNonIncent == 1 && !adConfig.isRewarded || isIncent == 1 && adConfig.isRewarded) {
                        placement = mapObj.optString("network_screen", "").trim();
                    } else {
                        // screen is mapped, but not for this reward type
                        return placement;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }
        // An unmapped screen, an empty network_screen or invalid JSON all fall back to the Tellalin
        // screen name. Only a mapped screen with the wrong reward type returns "".
        if (placement.length() == 0)
            placement = adConfig.screenName;

        return placement;
    }

    /**
     * Once a placement resolves there are two paths: if NativeX already has an ad ready, the
     * answer comes at once; otherwise a fetch starts and AdListener answers later. Both paths
     * claim the slot when it is free.
     */
    @Override
    public void cacheAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Log.i(TAG, "caching called !");
        final Callbacks.WithSuccessAndFailure<Double, String> callbacks = callback;
        try {
            if (getSuitableActivity() != null) {
                final String placement = getPlacement(adConfig);
                if (!TextUtils.isEmpty(placement)) {
                    if (MonetizationManager.isAdReady(placement)) {
                        // A ready ad is reported only for the config in the slot, or when the slot
                        // is free, because showAd later requires that same config; a different
                        // config is refused rather than sharing the ad.
                        if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                            callbacks.onFailure("Caching Failed.");
                        } else {
                            callbacks.onSuccess(amount);
                            if (this.adConfig == null)
                                this.adConfig = adConfig.clone();
                        }
                    } else {
                        // The slot is claimed before the fetch starts. A second config cached
                        // during this fetch still gets its own listener and fetch, but not the
                        // slot.
                        if (this.adConfig == null)
                            this.adConfig = adConfig.clone();
                        AdListener listener = new AdListener(adConfig, callbacks);
                        // The listener is registered before fetchAd so that a timeout for this
                        // config can find it.
                        listenerMap.put(adConfig, listener);
                        MonetizationManager.fetchAd(getSuitableActivity(), placement, listener);
                    }
                } else {
                    callbacks.onFailure("Caching Failed. Invalid placement.");
                }
            } else {
                callbacks.onFailure("Caching Failed. Activity needed.");
            }
        } catch (Throwable t) {
            // Any exception frees the slot and drops the pending listener, so a later cacheAd
            // starts over.
            this.adConfig = null;
            Log.e(TAG, t.getMessage(), t);
            listenerMap.remove(adConfig);
            callbacks.onFailure("Caching Failed");
        }


    }

    @Override
    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) {
        Log.i(TAG, " show called !");
        final Callbacks.WithOnlyFailure<String> failureCallback = callback;
        try {
            if (getSuitableActivity() != null) {
                final String placement = getPlacement(adConfig);
                if (!TextUtils.isEmpty(placement)) {
                    // Showing needs a ready NativeX ad at the placement and the requested config
                    // being the one in the slot. A failed check is reported through the callback
                    // and leaves the slot as it is.
                    if (MonetizationManager.isAdReady(placement) && adConfig.equals(this.adConfig)) {

                        // The reward listener is set on MonetizationManager for each show and
                        // captures this config; redemptions for non-rewarded configs are ignored.
                        MonetizationManager.setRewardListener(new RewardListener() {
                            public void onRedeem(RedeemRewardData redeemRewardData) {
                                if (adConfig.isRewarded) {
                                    // The redeemed value replaces the configured amount in the
                                    // shared field, so getAdVC reports it from then on; redeem
                                    // data with no rewards leaves it at 0.
                                    amount = 0;
                                    for (Reward reward : redeemRewardData.getRewards())
                                        amount = reward.getAmount();
                                    AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
                                }
                            }
                        });
                        MonetizationManager.showReadyAd(getSuitableActivity(), placement, new OnAdEventV2() {

                            @SuppressWarnings("deprecation")
                            @Override
                            public void onEvent(AdEvent adEvent, AdInfo adInfo, String message) {
                                // Here adConfig is the method parameter, while
                                // NativeXNetwork.this.adConfig is the slot. Dismissal, conversion,
                                // error and expiry all free the slot before the manager is
                                // notified; display keeps it held. Conversion reports completion,
                                // and the other three report a close.
                                switch (adEvent) {
                                    case DISPLAYED:
                                        Log.i(TAG, " onAdDisplayed !");
                                        AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
                                        break;
                                    case DISMISSED:
                                        Log.i(TAG, " onAdDismissed !!");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                                        break;
                                    case AD_CONVERTED:
                                        Log.i(TAG, " AD CONVERTED !!");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                                        break;
                                    case ERROR:
                                        Log.i(TAG, " Error !!");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                                        break;
                                    case EXPIRED:
                                        Log.i(TAG, " Expired !!");
                                        NativeXNetwork.this.adConfig = null;
                                        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                                        break;
                                }
                            }
                        });
                    } else
                        requestFailed("Show Failed.Ad not available.", failureCallback);
                } else {
                    requestFailed("Show Failed.Invalid Placement.", failureCallback);
                }
            } else {
                requestFailed("Show Failed.Activity needed.", failureCallback);
            }
        } catch (Throwable t) {
            // An exception during show frees the slot, so the config has to be cached again.
            this.adConfig = null;
            Log.e(TAG, "Play Ad Failed", t);
            requestFailed("Play Ad Failed !", failureCallback);
        }

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {
            if (getSuitableActivity() != null) {
                final String placement = getPlacement(adConfig);
                // Succeeds, with a null campaign, only when the conditions showAd needs hold. A
                // missing activity, empty placement, unready ad, different config or any exception
                // ends in the single failure below.
                if (!TextUtils.isEmpty(placement) && MonetizationManager.isAdReady(placement)
                        && adConfig.equals(this.adConfig)) {
                    callback.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callback.onFailure("Ad Not Available");

    }

    //Not yet implemented
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        // Banners always fail here, matching supportsAdConfig, which rejects the banner format.
        callback.onFailure("Invalid Network !");
    }

    //Not yet implemented
    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Forwards the timeout to this config's pending listener, if there is one; the listener
        // removes itself and frees the slot if it holds it.
        if (listenerMap.get(adConfig) != null)
            listenerMap.get(adConfig).notifyTimeout();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Rewarded configs get the current amount, either the configured value or the last
        // redeemed one; all others get 0.
        if (adConfig.isRewarded)
            return amount;
        return 0.0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Branding and banner are rejected. Other formats are accepted here, although AdListener
        // fails any fetched ad that is neither an interstitial nor a video that plays audio.
        if (AdFormat.BRANDING == adConfig.adFormat)
            return false;
        if (AdFormat.BANNER == adConfig.adFormat)
            return false;

        return true;
    }

    @Override
    public boolean isInitialised() {
        return (initialized == 1);
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cachedStatus) {
        return true;
    }

    /**
     * Receives the fetch result for one cacheAd call and turns the first of FETCHED,
     * ALREADY_FETCHED, NO_AD or a timeout into one outcome. isTimedOut doubles as the "already
     * answered" flag, so any later event is ignored.
     */
    private class AdListener implements OnAdEventV2 {

        private Callbacks.WithSuccessAndFailure<Double, String> callback;
        private boolean isTimedOut;
        private AdConfig config;

        AdListener(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
            this.config = adConfig;
            this.callback = callback;
        }

        void notifyTimeout() {
            // Marks the listener as answered without calling the callback, so fetch events that
            // arrive later are dropped.
            isTimedOut = true;
            String reason = "Time Out In Fetching Ad";
            Log.e(TAG, reason);
            listenerMap.remove(config);
            releaseSlot();
        }

        /**
         * Frees the outer cache slot, only when this listener's config holds it.
         */
        void releaseSlot() {
            if (config.equals(adConfig)) {
                adConfig = null;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onEvent(AdEvent adEvent, AdInfo adInfo, String message) {
            switch (adEvent) {
                case ALREADY_FETCHED:
                    Log.i(TAG, " already fetched !");
                    if (!isTimedOut) {
                        isTimedOut = true;
                        // A fetched ad is accepted for interstitial configs, and for video configs
                        // only when NativeX says it will play audio. Example: a VIDEO config whose
                        // ad reports willPlayAudio false gets "Invalid Ad Format" and frees the
                        // slot. A successful fetch keeps the slot.
                        if (config.adFormat == AdFormat.VIDEO && adInfo.willPlayAudio() || config.adFormat == AdFormat.INTERSTITIAL) {
                            if (config.isRewarded) {
                                // Rewarded configs report the configured amount, non-rewarded ones
                                // report 0.
                                callback.onSuccess(amount);
                                listenerMap.remove(config);
                            } else {
                                callback.onSuccess(0d);
                                listenerMap.remove(config);
                            }
                        } else {
                            callback.onFailure("No Ad Available. Invalid Ad Format");
                            releaseSlot();
                            listenerMap.remove(config);
                        }
                    }
                    break;
                case FETCHED:
                    Log.i(TAG, " onAdLoadSucceeded !!");
                    if (!isTimedOut) {
                        isTimedOut = true;

                        // Same acceptance rule as for ALREADY_FETCHED.
                        if (config.adFormat == AdFormat.VIDEO && adInfo.willPlayAudio() || config.adFormat == AdFormat.INTERSTITIAL) {
                            if (config.isRewarded) {
                                callback.onSuccess(amount);
                                listenerMap.remove(config);
                            } else {
                                callback.onSuccess(0d);
                                listenerMap.remove(config);
                            }
                        } else {
                            callback.onFailure("No Ad Available.  Invalid Ad Format");
                            releaseSlot();
                            listenerMap.remove(config);
                        }
                    }
                    break;
                // NO_AD fails the cache and frees the slot. Event types not listed in this switch
                // are ignored.
                case NO_AD:
                    if (!isTimedOut) {
                        isTimedOut = true;
                        releaseSlot();
                        callback.onFailure("No Ad Available");
                        listenerMap.remove(config);
                    }

            }
        }
    }

    /**
     * All show failures go through here, which only passes the reason to the callback.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> callback) {
        callback.onFailure(reason);
    }
}
