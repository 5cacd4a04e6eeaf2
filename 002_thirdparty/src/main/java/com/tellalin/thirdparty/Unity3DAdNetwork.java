/*
 * Adapts the Unity Ads SDK to the AdNetwork interface used by AdManager, and serves video ads
 * only. initNetwork must run first with an Activity and network info whose custom data holds a
 * game id. It keeps the activity, the info and an optional reward amount, then starts the SDK with
 * a UnityListener. cacheAd, showAd and checkAdAvailability turn the config's screen name into a
 * Unity placement and ask the SDK whether that placement is ready. A single held config,
 * unityAdConfig, acts as a claim: a request with a different config is refused until a failure or
 * a finished playback releases it. The listener reports display, skip, completion, close and
 * reward back to AdManager.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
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
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.properties.SdkProperties;

import org.json.JSONObject;

@Keep
public class Unity3DAdNetwork implements AdNetwork {

    private static final String TAG = Unity3DAdNetwork.class.getName();
    private static final String GAME_ID = "gameId";
    private static final String REWARD_AMOUNT = "rewardAmount";
    /**
     * Config that currently holds the network, or null when free; cacheAd or showAd set it from a
     * clone, and each later request is compared with it by equals.
     */
    private AdConfig unityAdConfig;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reward paid for rewarded configs; it stays 0 unless custom data carries rewardAmount, and is
     * read by cacheAd, getAdVC and the listener.
     */
    private double rewardValue = 0;
    private UnityListener listener;
    private Activity activity;


    public void initNetwork(Context context, AdNetworkInfo info) {
        // The lock is on the class, so concurrent init calls from any instance are serialized; the
        // SDK's own initialized flag is checked first, so a repeat call returns before any field
        // is set.
        synchronized (Unity3DAdNetwork.class) {
            Log.i(TAG, "Minimum Required Unity-Ads Version is 2.0, found: " + UnityAds.getVersion());
            if (UnityAds.isInitialized()) {
                Log.d(TAG, "Network already initialized !");
                return;
            }

            // An Activity is required because both initialize and the later show call take one; it
            // is kept in the activity field for showAd.
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error. Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                return;
            }

            activity = (Activity) context;
            adNetworkInfo = info;
            try {
                String gameId = "";
                // Without a gameId, the Exception below is caught by the Throwable handler, so
                // init only logs and the SDK is never initialized.
                if (extrasAreValid()) {
                    gameId = adNetworkInfo.getCustomData().get(GAME_ID);

                    if (adNetworkInfo.getCustomData().containsKey(REWARD_AMOUNT)) {
                        // A non-numeric value makes parseDouble throw; the catch then skips SDK
                        // init as well, and rewardValue keeps its earlier value.
                        rewardValue = Double.parseDouble(adNetworkInfo.getCustomData().get(REWARD_AMOUNT));
                    }
                } else {
                    throw new Exception("Unity3DAdNetwork Init Configurations Error!");
                }

                Log.d(TAG, "Received data from server are GameId: " + gameId + ", RewardAmount:" + rewardValue);
                boolean testMode = TellalinAds.Debugging.isEnabled();
                boolean debugMode = TellalinAds.Debugging.isEnabled();
                UnityAds.setDebugMode(debugMode);
                listener = new UnityListener();
                // Test mode and debug mode both follow the Tellalin debugging switch.
                UnityAds.initialize(activity, gameId, listener, testMode);
                UnityAds.setListener(listener);
            } catch (Throwable e) {
                Log.e(TAG, "Init Configurations Error or SDK Error!", e);
            }
        }
    }

    /**
     * It will return the AdNetworkInfo object
     */
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Looks the UnityAds class up by name; any Throwable, such as ClassNotFoundException, counts
     * as the SDK being absent.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.unity3d.ads.UnityAds");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
        }
        return false;
    }

    private boolean extrasAreValid() {
        return ((adNetworkInfo != null)
                && (adNetworkInfo.getCustomData() != null)
                && (adNetworkInfo.getCustomData().containsKey(GAME_ID)));
    }

    public boolean isInitialised() {
        return UnityAds.isInitialized();
    }

    public void cacheAd(AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        try {
            Log.i(TAG, "Cache Ad called !");
            // A config other than the held one is refused; when none is held, a clone of this one
            // takes the claim before readiness is checked.
            if (unityAdConfig != null && !unityAdConfig.equals(config)) {
                callbacks.onFailure("Cache Ad Failed !");
                return;
            } else if (unityAdConfig == null) {
                unityAdConfig = config.clone();
            }

            String placementId = getPlacementId(config);
            if (SdkProperties.isInitialized() && UnityAds.isReady(placementId)) {
                // Success reports the reward the ad will give, for example rewardAmount "5" with
                // isRewarded true gives onSuccess(5.0), and a non-rewarded config gives 0.0.
                double reward = config.isRewarded ? rewardValue : 0.0f;
                callbacks.onSuccess(reward);
            } else {
                callbacks.onFailure("Ad Caching Failed");
                // Releasing the claim on a miss lets a different config try next.
                unityAdConfig = null;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            unityAdConfig = null;
            callbacks.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback) {
        try {
            Log.i(TAG, "Play Ad called !");
            if (unityAdConfig != null && !unityAdConfig.equals(config)) {
                // the held config keeps its claim
                failureCallback.onFailure("Invalid AdConfig");
            } else {

                if (unityAdConfig == null) {
                    unityAdConfig = config.clone();
                }

                String placementId = getPlacementId(config);
                if (UnityAds.isReady(placementId)) {
                    // The listener gets the held clone, so its callbacks report the config that
                    // claimed the network; onUnityAdsFinish releases the claim.
                    listener.setConfig(unityAdConfig);
                    UnityAds.show(activity, placementId);
                } else {
                    Log.i(TAG, "No Rewarded Ad is currently available !");
                    // requestFailed also clears the claim taken just above.
                    requestFailed("Ad Not Available !", failureCallback);
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "Play Ad Failed", e);
            requestFailed("Play Ad Failed !", failureCallback);
        }
    }


    public void adClosed(AdConfig adConfig) {

    }

    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            // Read-only: it neither takes nor releases the claim, and reports ready only when no
            // config is held or this one matches; success carries a null campaign.
            if (unityAdConfig == null || unityAdConfig.equals(config)) {
                String placementId = getPlacementId(config);
                if (UnityAds.isReady(placementId)) {
                    callbacks.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }

        callbacks.onFailure("Ad not available");
    }

    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    public void notifyCachingTimeout(AdConfig adConfig) {

    }

    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return rewardValue;
        }
        return 0;
    }

    public boolean supportsAdConfig(AdConfig config) {
        return AdFormat.VIDEO == config.adFormat;
    }

    public boolean isTellalinNetwork() {
        return false;
    }

    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }


    /**
     * Maps a screen name to a Unity placement through the optional screens_mapping_data JSON, an
     * object keyed by screen name whose values are JSON strings with incent and network_screen.
     * The entry applies only when incent agrees with the request: 1 for rewarded, 0 otherwise, and
     * a missing incent reads as 0. For example, a rewarded "home" request whose entry has incent 1
     * and network_screen " vid1 " gives "vid1".
     */
    private String getPlacementId(AdConfig config) {
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isRewarded = mapObj.optInt("incent");

                    if (config.isRewarded) {
                        if (isRewarded == 1) {
                            placementId = mapObj.optString("network_screen", "").trim();
                        } else {
                            Log.e(TAG, "Failed. Dashboard setting and adconfig request not matching.");
                            // On a mismatch the empty string is returned at once, skipping the
                            // screen-name fallback below.
                            return placementId;
                        }
                    } else {
                        if (isRewarded == 0) {
                            placementId = mapObj.optString("network_screen", "").trim();
                        } else {
                            Log.e(TAG, "Failed. Dashboard setting and adconfig request not matching.");
                            return placementId;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        // Reached with an empty id when there is no mapping, no entry for the screen, bad JSON, or
        // a blank network_screen; the screen name is then used as the placement.
        if (placementId.length() == 0) {
            placementId = config.screenName;
        }

        return placementId;
    }

    /**
     * Clears the claim before reporting, so the caller can retry with any config.
     */
    private void requestFailed(String msg, final Callbacks.WithOnlyFailure<String> failureCallback) {
        unityAdConfig = null;
        failureCallback.onFailure(msg);
    }


    /**
     * A single instance, created at init and registered with the SDK; showAd sets its config just
     * before each show.
     */
    private class UnityListener implements IUnityAdsListener {

        private AdConfig config;

        public void setConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityError, String message) {
            Log.e(TAG, unityError.name() + ": " + message);
        }


        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Log.i(TAG, " Ad Finished, state is: " + finishState.name());
            // The claim is released on every finish state, before AdManager is told.
            unityAdConfig = null;
            // A skip or an error reports only adSkipped; any other state reports completion and
            // close, and for rewarded configs pays rewardValue.
            if (finishState == UnityAds.FinishState.SKIPPED || finishState == UnityAds.FinishState.ERROR) {
                AdManager.getInstance().adSkipped(config, adNetworkInfo);
            } else {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
                AdManager.getInstance().adClosed(config, adNetworkInfo);
                if(config.isRewarded)
                AdManager.getInstance().adGratified(config, rewardValue, adNetworkInfo);
            }

        }

        @Override
        public void onUnityAdsReady(String placementId) {
            Log.i(TAG, " Ad is Ready for placement id: " + placementId);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Log.i(TAG, " Ad is Ready for placement id: " + placementId);
            // AdManager learns that the ad is on screen from this start event.
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

    }
}
