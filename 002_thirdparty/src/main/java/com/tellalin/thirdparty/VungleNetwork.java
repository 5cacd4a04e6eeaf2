/*
 * Adapts the Vungle publisher SDK to the AdNetwork interface and serves video ads only. It also
 * follows the host Activity's lifecycle so that pause and resume reach the SDK. initNetwork
 * records the Activity's class name and registers this object for lifecycle callbacks. When custom
 * data holds appId, it also initializes VunglePub on the UI thread and attaches a VungleListener.
 * The SDK is not asked about availability on demand: the listener keeps isAdAvailable in step with
 * playable-change and unavailable events, and cacheAd, showAd and checkAdAvailability read that
 * flag. vungleAdConfig is a claim that refuses requests with another config until playback ends, a
 * show fails or the SDK reports no ad.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

/**
 * Add Vungle Ads!
 */
@RequiresApi(api = 14)
@Keep
public class VungleNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = VungleNetwork.class.getName();
    private AdConfig vungleAdConfig;
    private VungleListener vungleListener;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Class name of the Activity passed to init; lifecycle callbacks act only for activities of
     * that class, so other screens leave the SDK alone.
     */
    private String targetClassname = null;
    /**
     * Set only once SDK init succeeds on the UI thread, so it may still be false when initNetwork
     * returns.
     */
    private boolean isInitialized = false;
    private final VunglePub vunglePub = VunglePub.getInstance();
    /**
     * Mirrors the SDK's last playable state; it starts false, so nothing can be cached or shown
     * before the first onAdPlayableChanged(true).
     */
    private boolean isAdAvailable = false;


    public void initNetwork(Context context, AdNetworkInfo info) {
        Log.i(TAG, "Init network called!!");

        // The class lock makes concurrent init calls run one at a time, but the UI-thread work
        // posted below runs outside it.
        synchronized (VungleNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized!!");
                return;
            }

            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error. Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                return;
            }

            // Lifecycle callbacks are registered before appId is checked, so they stay registered
            // even when the configuration is invalid; once, however often init is tried.
            adNetworkInfo = info;
            // Recorded before appId is checked, so the lifecycle callbacks match this Activity
            // even when init goes no further.
            targetClassname = ((Activity) context).getClass().getName();
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            if ((adNetworkInfo != null) && (adNetworkInfo.getCustomData() != null)
                    && (adNetworkInfo.getCustomData().containsKey("appId"))) {

                final String appId = adNetworkInfo.getCustomData().get("appId");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            vunglePub.init(context, appId);

                            // The listener exists only after a successful SDK init; showAd and the
                            // lifecycle callbacks rely on it being set.
                            vungleListener = new VungleListener();
                            vunglePub.addEventListeners(vungleListener);

                            Log.i(TAG, "Network initialized !");
                            isInitialized = true;
                        } catch (Throwable e) {
                            Log.e(TAG, " SDK Init error or SDK error");
                        }
                    }
                });
            } else {
                Log.e(TAG, "Init Configurations Error !");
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
     * Both classes must load; a Throwable from either means the SDK is treated as absent and init
     * stops.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.vungle.publisher.AdConfig");
            Class.forName("com.vungle.publisher.VunglePub");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
        }
        return false;
    }

    public boolean isInitialised() {
        return isInitialized;
    }

    public void cacheAd(AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.i(TAG, "Cache Ad called !");

        // A different config is refused even when an ad is available, and the claim is taken only
        // when the flag says one is.
        if (vungleAdConfig != null && !vungleAdConfig.equals(config)) {
            callbacks.onFailure("Cache Ad Failed !");
            return;
        }
        if (isAdAvailable) {
            try {
                if (vungleAdConfig == null) {
                    vungleAdConfig = config.clone();
                }
            } catch (Throwable e) {
                callbacks.onFailure("Cache Video Failed");
                return;
            }
            // The reported reward is always 0.0, in line with getAdVC.
            callbacks.onSuccess(0.0);
        } else {
            callbacks.onFailure("Cache Video Failed");
        }
    }

    public void showAd(AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Play Ad called !");

        try {
            // Availability is checked before the config, so an unavailable ad fails through
            // requestFailed and clears any held claim.
            if (isAdAvailable) {

                if (vungleAdConfig != null && !vungleAdConfig.equals(config)) {
                    failureCallback.onFailure("Invalid AdConfig");
                } else {

                    if (vungleAdConfig == null) {
                        vungleAdConfig = config.clone();
                    }

                    // The listener gets the request config, and the claim stays held until onAdEnd
                    // or onAdUnavailable clears it.
                    vungleListener.setConfig(config);
                    // Per-play options: incentivized mode follows the request, the user id comes
                    // from AdManager, and the four strings fill the dialog shown when a rewarded
                    // video is closed early.
                    com.vungle.publisher.AdConfig overrideConfig = new com.vungle.publisher.AdConfig();
                    overrideConfig.setIncentivized(config.isRewarded);
                    overrideConfig.setIncentivizedUserId(AdManager.getInstance().getThirdPartyUserId());
                    overrideConfig.setIncentivizedCancelDialogTitle("Careful!");
                    overrideConfig.setIncentivizedCancelDialogBodyText("If the video isn\'t completed you won\'t get your reward! Are you sure you want to close early?");
                    overrideConfig.setIncentivizedCancelDialogCloseButtonText("Close");
                    overrideConfig.setIncentivizedCancelDialogKeepWatchingButtonText("Keep Watching");
                    vunglePub.playAd(overrideConfig);
                }
            } else {
                requestFailed("Ad Not Available", failureCallback);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Play Ad Failed", e);
            requestFailed("Play Ad Failed", failureCallback);
        }
    }

    public void adClosed(AdConfig config) {

    }

    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

        Log.i(TAG, "Check Ad Available called !");

        // Read-only: the claim is neither taken nor released; success carries a null campaign.
        if (vungleAdConfig != null && !vungleAdConfig.equals(config)) {
            callbacks.onFailure("Ad not available");
        } else {
            if (isAdAvailable) {
                callbacks.onSuccess(null);
            } else {
                callbacks.onFailure("Ad not available");
            }
        }
    }

    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    public void notifyCachingTimeout(AdConfig adConfig) {

    }

    /**
     * Vungle rewards are not valued here; cacheAd and the listener also report 0.
     */
    public double getAdVC(AdConfig adConfig) {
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
     * Clears the claim before reporting, so the next request may use any config.
     */
    private void requestFailed(String message, final Callbacks.WithOnlyFailure<String> failureCallback) {
        vungleAdConfig = null;
        failureCallback.onFailure(message);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // When the target Activity is created again, for example after a rotation destroyed
            // it, the listener is re-attached, pairing with its removal in onActivityDestroyed.
            if (activity.getClass().getName().equals(targetClassname)) {
                Log.d(TAG, "Created Vungle");
                vunglePub.addEventListeners(vungleListener);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Create failed");
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Log.d(TAG, "Resumed Vungle");
                // Only the target Activity's resume and pause are forwarded, so the SDK's state
                // follows that one screen.
                vunglePub.onResume();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Resume failed");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Log.d(TAG, "Paused Vungle");
                vunglePub.onPause();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Pause failed");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Log.d(TAG, "Destroyed Vungle");
                // Detaching on destroy stops events from reaching a listener tied to the gone
                // instance, until onActivityCreated re-adds it.
                vunglePub.removeEventListeners(vungleListener);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Destroyed failed");
        }
    }


    /**
     * Shared by every play; showAd sets its config before each playAd, and its callbacks both
     * report to AdManager and update the adapter's claim and availability flag.
     */
    private class VungleListener implements EventListener {

        private AdConfig config = null;

        public void setConfig(AdConfig config) {
            this.config = config;
        }


        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Log.i(TAG, "AdClosed !");
            // A successful view reports completion and, for rewarded configs, a reward of 0.0;
            // otherwise a skip. Close is reported in both cases.
            if (wasSuccessfulView) {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);                 //vungle has ad completed callback with successful view bool
                if (config.isRewarded) {
                    AdManager.getInstance().adGratified(config, 0.0d, adNetworkInfo);
                }
            } else {
                AdManager.getInstance().adSkipped(config, adNetworkInfo);
            }

            AdManager.getInstance().adClosed(config, adNetworkInfo);
            // The claim is released only after AdManager has been told, so the next request may
            // come in with any config.
            vungleAdConfig = null;
        }

        @Override
        public void onAdStart() {
            Log.i(TAG, "AdStart !");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onAdUnavailable(String reason) {
            Log.i(TAG, "Failed to receive ad for reason: " + reason);
            // Clearing both the flag and the claim makes every later request fail until the SDK
            // reports a playable ad again.
            isAdAvailable = false;
            vungleAdConfig = null;
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            Log.i(TAG, "Ad Available " + isAdPlayable);
            // The only place isAdAvailable becomes true; cacheAd, showAd and checkAdAvailability
            // all depend on it.
            isAdAvailable = isAdPlayable;
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            // Only logs; completion and reward are decided in onAdEnd.
            Log.i(TAG, "adPlaybackEnded!!" + " Duration Viewed :" + watchedMillis + " fullywatched: " + isCompletedView);
        }
    }

}
