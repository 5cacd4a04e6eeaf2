/*
 * Adapts the Tapjoy SDK to the host ad framework's AdNetwork interface, for video ads only.
 * initNetwork checks for an Activity context and the Tapjoy classes, reads the SDK key and an
 * optional reward amount from the network's custom data, registers for activity lifecycle events
 * and starts Tapjoy.connect. cacheAd creates a TJPlacement with a TapJoyListener; when content is
 * ready, the listener stores the placement in adMap, which showAd and checkAdAvailability then
 * read. One config at a time holds the network through tapjoyAdConfig, and other configs are
 * refused until failure, timeout or dismissal clears it. listenerMap holds pending cache listeners
 * so notifyCachingTimeout can reach them.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TapJoyNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = TapJoyNetwork.class.getName();
    /**
     * Class name of the Activity given to initNetwork; the lifecycle callbacks forward start and
     * stop to Tapjoy only for activities of this class.
     */
    private String activityClassName = null;
    private Context context = null;
    /**
     * Custom-data key for the Tapjoy SDK key; extrasAreValid requires it to be present.
     */
    private final String SDK_KEY = "sdkKey";

    /**
     * Set only after Tapjoy.connect has been called, so any early return or caught error leaves it
     * false and a later initNetwork call tries again.
     */
    private boolean isInitialized = false;
    /**
     * Placements whose content was reported ready, keyed by config; filled in onContentReady and
     * emptied on dismissal or a failed show.
     */
    private Map<AdConfig, TJPlacement> adMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Stays 0 unless custom data has a parsable "rewardAmount"; used as the cache success value
     * and by getAdVC for rewarded configs.
     */
    private double rewardAmount = 0;
    /**
     * Clone of the config that currently holds the network; null means the slot is free and the
     * next cacheAd or showAd claims it.
     */
    private AdConfig tapjoyAdConfig;

    /**
     * Listeners of cache requests still waiting for a result; each entry is removed once its
     * request resolves or times out.
     */
    private Map<AdConfig, TapJoyListener> listenerMap = new HashMap<>();

    @Override
    public void initNetwork(Context context, final AdNetworkInfo adNetworkInfo) {
        // Assigned before the lock and the already-initialized check, so every call replaces the
        // network info, even one that returns early.
        this.adNetworkInfo = adNetworkInfo;
        // Locking on the class object serializes initNetwork across all instances, while
        // isInitialized belongs to each instance.
        synchronized (TapJoyNetwork.class) {
            if (isInitialized) {
                Log.d(TAG, "Already initialized !");
                return;
            }
            // An Activity is needed both to reach the Application for lifecycle registration and
            // to record the activity class name.
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error. Needs Activity context");
                return;
            }
            this.context = context;
            // sdkEnabled returns false when the Tapjoy classes cannot be loaded, so no Tapjoy call
            // is attempted without the SDK.
            if (!sdkEnabled()) {
                Log.e(TAG, "Init Configurations Error!");
                return;
            }
            Tapjoy.setDebugEnabled(TellalinAds.Debugging.isEnabled());
            try {
                activityClassName = ((Activity) context).getClass().getName();
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                String sdkKey = "";
                if (extrasAreValid()) {
                    sdkKey = adNetworkInfo.getCustomData().get(SDK_KEY);
                    final String REWARDED_AMOUNT_KEY = "rewardAmount";
                    if (adNetworkInfo.getCustomData().containsKey(REWARDED_AMOUNT_KEY)) {
                        // A non-numeric value makes parseDouble throw; the Throwable catch below
                        // logs it and leaves the network uninitialized.
                        rewardAmount = Double.parseDouble(adNetworkInfo.getCustomData().get(REWARDED_AMOUNT_KEY));
                    }
                } else {
                    Log.e(TAG, "Init Configurations Error!");
                    return;
                }
                // Logging is always requested; a user id flag is added only when AdManager has a
                // third-party user id.
                Hashtable<String, Object> connectFlags = new Hashtable<>();
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

                if (AdManager.getInstance().getThirdPartyUserId() != null)
                    connectFlags.put("TJC_OPTION_USER_ID", AdManager.getInstance().getThirdPartyUserId());
                // Both connect outcomes are ignored and isInitialized becomes true right after
                // this call; cacheAd relies on Tapjoy.isConnected() to learn whether the
                // connection succeeded.
                Tapjoy.connect(context.getApplicationContext(), sdkKey, connectFlags, new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                    }

                    @Override
                    public void onConnectFailure() {
                    }
                });
                isInitialized = true;
            } catch (Throwable e) {
                Log.e(TAG, "Init Configurations Error or SDK Error!");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Checks only that the key exists; custom data missing or lacking "sdkKey" makes initNetwork
     * log and return.
     */
    private boolean extrasAreValid() {
        return (adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(SDK_KEY));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // Matching by class name means any instance of the initial Activity's class, including
            // a recreated one, drives Tapjoy's session start and stop.
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Started");
                Tapjoy.onActivityStart(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Stopped");
                Tapjoy.onActivityStop(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> successAndFailureCallback) {
        Log.i(TAG, "Cache Ad Called");
        try {
            // The slot check: if config A holds it, cacheAd(B) fails at once while cacheAd(A)
            // proceeds; comparison relies on AdConfig.equals with the stored clone.
            if (tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig)) {
                successAndFailureCallback.onFailure("Cache Ad Failed !");
                return;
            } else if (tapjoyAdConfig == null) {
                tapjoyAdConfig = adConfig.clone();
            }
            // A placement already ready for this config reports success with rewardAmount without
            // sending a new request.
            if (adMap.containsKey(adConfig)) {
                successAndFailureCallback.onSuccess(rewardAmount);
            } else if (Tapjoy.isConnected()) {
                TapJoyListener tapJoyListener = new TapJoyListener(adConfig, successAndFailureCallback);
                String placementName = getPlacementName(adConfig);
                // The placement is built with the Activity saved by initNetwork, and its listener
                // receives the request and content events.
                TJPlacement directPlayPlacement = new TJPlacement(context, placementName, tapJoyListener);
                directPlayPlacement.requestContent();
                // These listeners are set globally on Tapjoy, so currency and video events go to
                // the listener of the most recent cacheAd request.
                Tapjoy.setEarnedCurrencyListener(tapJoyListener);
                Tapjoy.setVideoListener(tapJoyListener);
                // Registered so notifyCachingTimeout can find this request's listener.
                listenerMap.put(adConfig, tapJoyListener);
            } else {
                successAndFailureCallback.onFailure("Not ready");
                // Without a connection the claimed slot is released so another config can try.
                tapjoyAdConfig = null;
            }
        } catch (Throwable t) {
            // Any error frees the slot and drops the pending listener before failure is reported.
            tapjoyAdConfig = null;
            listenerMap.remove(adConfig);
            Log.e(TAG, t.getMessage(), t);
            successAndFailureCallback.onFailure("Caching Failed");
        }

    }

    @Override
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Play Ad Called");
        try {
            if (tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig)) {
                // the slot stays with the config that holds it
                failureCallback.onFailure("Ad Not Available !");
            } else {
                // showAd also claims a free slot, and every failure path below releases it through
                // requestFailed.
                if (tapjoyAdConfig == null) {
                    tapjoyAdConfig = adConfig.clone();
                }
                if (adMap.containsKey(adConfig)) {
                    TJPlacement directPlayPlacement = adMap.get(adConfig);
                    // A placement is shown only when Tapjoy reports content both available and
                    // ready; otherwise the stale entry is dropped and the caller gets a failure.
                    if (directPlayPlacement != null && directPlayPlacement.isContentAvailable() && directPlayPlacement.isContentReady()) {
                        directPlayPlacement.showContent();
                    } else {
                        Log.i(TAG, "No rewarded ad is currently available!!");
                        adMap.remove(adConfig);
                        requestFailed("Registration failed!", failureCallback);
                    }
                } else {
                    Log.i(TAG, "No rewarded ad is currently available!!");
                    adMap.remove(adConfig);
                    requestFailed("Registration failed!", failureCallback);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Play Ad Failed", t);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> successAndFailureCallback) {
        try {
            // checkAdAvailability never claims the slot; only a ready placement for the holding
            // config (or with the slot free) returns success with a null campaign, and every other
            // path reaches the failure at the end.
            if (tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig)) {
                //failure
            } else {
                if (adMap.containsKey(adConfig)) {
                    TJPlacement directPlayPlacement = adMap.get(adConfig);
                    if (directPlayPlacement != null && directPlayPlacement.isContentAvailable() && directPlayPlacement.isContentReady()) {
                        successAndFailureCallback.onSuccess(null);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "No ad available", t);
        }
        successAndFailureCallback.onFailure("Ad not available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> successAndFailureCallback) {
        // Banners are not served by this network, so every banner request fails at once.
        successAndFailureCallback.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Marks the pending listener so any later request or content callback is ignored.
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Non-rewarded configs are worth 0; rewarded ones report the configured rewardAmount, for
        // example 5.0 when custom data holds "rewardAmount" = "5".
        if (adConfig.isRewarded) {
            return rewardAmount;
        }
        return 0.0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only the VIDEO format is accepted.
        return AdFormat.VIDEO == adConfig.adFormat;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCached) {
        return true;
    }

    /**
     * isTimedOut works as a resolved flag: timeout, a response without content, a request error
     * and content-ready each set it, and each of the last three reports to the callback only while
     * it is unset, so the callback gets at most one result from them.
     */
    private class TapJoyListener implements TJGetCurrencyBalanceListener, TJPlacementListener, TJEarnedCurrencyListener, TJVideoListener {
        private Callbacks.WithSuccessAndFailure<Double, String> callback;
        private AdConfig adConfig;
        private boolean isTimedOut = false;

        TapJoyListener(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> successAndFailureCallback) {
            this.adConfig = adConfig;
            this.callback = successAndFailureCallback;
        }

        /**
         * Reports nothing to the callback; it only frees the slot and the listener entry so the
         * timed-out config no longer blocks others.
         */
        void notifyTimeout() {
            isTimedOut = true;
            final String REASON = "Time Out In Fetching Ad";
            Log.e(TAG, REASON);
            listenerMap.remove(adConfig);
            tapjoyAdConfig = null;
        }

        @Override
        public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
            Log.i(TAG, currencyName + " " + balance);
        }

        @Override
        public void onGetCurrencyBalanceResponseFailure(String error) {

        }

        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            Log.i(TAG, "on request success, contentAvailable: " + tjPlacement.isContentAvailable() + " ready " + tjPlacement.isContentReady());
            // A response with available content sets nothing here; the result waits for
            // onContentReady.
            if (tjPlacement != null && !tjPlacement.isContentAvailable() && !isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onFailure("Content Not Available");
                tapjoyAdConfig = null;
            }
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            // A request error fails the pending cache, like a response without content.
            try {
                Log.e(TAG, tjError.toString());
                if (!isTimedOut) {
                    isTimedOut = true;
                    listenerMap.remove(adConfig);
                    callback.onFailure("Content Request Failed");
                    tapjoyAdConfig = null;
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            Log.d(TAG, "onContentReady");
            // On success the placement is stored but the slot stays held, so this config keeps the
            // network until the ad is dismissed.
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                // If content is not both available and ready, the request fails and the slot is
                // released.
                if (tjPlacement != null && tjPlacement.isContentAvailable() && tjPlacement.isContentReady()) {
                    adMap.put(adConfig, tjPlacement);
                    callback.onSuccess(rewardAmount);
                } else {
                    Log.i(TAG, "Content Not Ready");
                    callback.onFailure("Download Failed");
                    tapjoyAdConfig = null;
                }
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            Log.d(TAG, "onContentShow");
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            Log.d(TAG, "onContentDismiss");
            // The balance request only leads to a log line in onGetCurrencyBalanceResponse.
            Tapjoy.getCurrencyBalance(this);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Removing the placement and freeing the slot means each cached ad is shown once and
            // the next show needs a new cacheAd.
            adMap.remove(adConfig);
            tapjoyAdConfig = null;
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            Log.d(TAG, "onPurchaseRequest");

        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
            Log.d(TAG, "onRewardRequest");
        }

        @Override
        public void onEarnedCurrency(String currencyName, int amount) {
            // Gratification goes to AdManager only for rewarded configs, using the amount Tapjoy
            // reports rather than rewardAmount.
            if (adConfig.isRewarded) {
                Log.i(TAG, "Earned " + amount + " " + currencyName);
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void onVideoStart() {
            Log.i(TAG, "video has started");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onVideoError(int statusCode) {
            Log.i(TAG, "there was an error with the video: " + statusCode);
            // A video error is reported as a close, but the placement and slot stay as they are.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onVideoComplete() {
            Log.i(TAG, "video has completed");
            Tapjoy.getCurrencyBalance(this);
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        }
    }

    /**
     * Example: custom data "screens_mapping_data" = {"home":"{\"network_screen\":\"HomeVideo\"}"}
     * with screenName "home" gives "HomeVideo"; an absent key, missing entry, bad JSON or blank
     * name falls back to screenName.
     */
    private String getPlacementName(AdConfig adConfig) {
        String placementName = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObj = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObj.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    mappingObj = new JSONObject(mapData);
                    placementName = mappingObj.optString("network_screen", "").trim();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Invalid Mapping Json", ex);
            }
        }
        if (placementName.length() == 0) {
            placementName = adConfig.screenName;
        }
        return placementName;
    }

    /**
     * Frees the slot before reporting, so the failed config does not keep holding the network.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        tapjoyAdConfig = null;
        failureCallback.onFailure(msg);
    }

    private boolean sdkEnabled() {
        // Loading three core Tapjoy classes by name detects whether the SDK is on the classpath
        // without linking against it directly.
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TJVideoListener");
            Class.forName("com.tapjoy.TJPlacement");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
        }
        return false;
    }

}
