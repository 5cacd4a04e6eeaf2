/*
 * Connects the LoopMe SDK to the AdNetwork interface, serving interstitials through one manager
 * and banners through another. initNetwork holds a class-wide lock while it checks three things:
 * the LoopMe classes load, the context is an Activity, and the custom data holds the app key. It
 * then listens for activity lifecycle events and builds both managers. Caching, showing and
 * availability checks for interstitials go to the interstitial manager, and banner loading and
 * destruction go to the banner manager. Lifecycle events resume, pause or destroy the banner only
 * for the activity class recorded when a banner loads.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.LoopMe.LoopMeBannerManager;
import com.tellalin.thirdparty.LoopMe.LoopMeInterstitialManager;

@Keep
public class LoopMeNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = LoopMeNetwork.class.getName();
    /**
     * The Activity passed to initNetwork, later handed to the banner manager; it is cleared when
     * that same activity is destroyed, after which loadBannerAd fails with "Activity Needed."
     */
    private Context context = null;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Key in the network's custom data whose value is the LoopMe app id; extrasAreValid requires
     * it before either manager is created.
     */
    private static final String APP_KEY = "AppKey";

    /**
     * Both managers stay null until an initNetwork call passes every check, so the interstitial
     * methods and destroyBannerAd depend on a successful init having happened first.
     */
    private LoopMeInterstitialManager interstitialManager;
    private LoopMeBannerManager bannerManager;

    @Override
    public void initNetwork(final Context context, AdNetworkInfo adNetworkInfo) {
        Log.i(TAG, " init network called!!");

        // Locks on the class object, so init calls from any instance run one at a time, while the
        // isInitialized flag checked inside belongs to this instance alone.
        synchronized (LoopMeNetwork.class) {

            if (isInitialized) {
                Log.i(TAG, " init network already initialized!!");
                return;
            }

            if (!sdkEnabled()) {
                Log.e(TAG, " Init Error!");
                return;
            }

            // instanceof is false for null, so a null context is also rejected here, before any
            // state is stored.
            if (!(context instanceof Activity)) { //Needs Activity For LoopMe Campaigns to work
                Log.e(TAG, " Init Configurations Error . Needs Activity context");
                return;
            }

            this.context = context;
            this.adNetworkInfo = adNetworkInfo;
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            // Create the banner and interstitial managers
            if (extrasAreValid()) {
                String appId =  this.adNetworkInfo.getCustomData().get(APP_KEY);
                // When debugging is enabled, the configured app id is replaced by a fixed test id
                // for banners.
                if (TellalinAds.Debugging.isEnabled()) appId = "test_mpu";

                bannerManager = new LoopMeBannerManager(appId);
                interstitialManager = new LoopMeInterstitialManager(this.adNetworkInfo, context);
                isInitialized = true;
            } else {
                Log.e(TAG, " Init Configurations Error.");
            }
        }
    }

    private boolean sdkEnabled() {
        try {
            // Probes both LoopMe classes by name; any Throwable, such as ClassNotFoundException or
            // a linkage error, is treated as the SDK being absent.
            Class.forName("com.loopme.LoopMeInterstitial");
            Class.forName("com.loopme.LoopMeBanner");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, " SDK not found");
            return false;
        }
    }

    private boolean extrasAreValid() {
        // Only the key's presence is checked; a key mapped to null still passes and gives a null
        // app id.
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_KEY);
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> cachingCallback) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            // The app id is read again on each call, and debugging swaps in a separate
            // interstitial test id rather than the banner one.
            String appId =  this.adNetworkInfo.getCustomData().get(APP_KEY);
            if (TellalinAds.Debugging.isEnabled()) appId = "test_interstitial_l";

            interstitialManager.fetchAd(adConfig, cachingCallback, appId);
        } else {
            cachingCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> showCallback) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, showCallback);
        } else {
            showCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> adCheck) {

        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            if (interstitialManager.isInterstitialAvailable(adConfig)) {
                // Availability is reported with a null campaign, since this network builds no
                // AdCampaign.
                adCheck.onSuccess(null);
            } else {
                adCheck.onFailure("Ad Not Available.");
            }
        } else {
            adCheck.onFailure("Invalid Ad Format. Ad Not Available.");
        }

    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> bannerCallbacks) {
        // Needs Activity For Banner
        if (context instanceof Activity && bannerManager != null) {
            // Records the activity's class name; the lifecycle callbacks below match on this name
            // rather than on the instance.
            bannerManager.setCallingActivity(((Activity) context).getClass().getName());
            bannerManager.loadBanner(adConfig, bannerUnit, bannerCallbacks, context);
        } else {
            bannerCallbacks.onFailure("Activity Needed.");
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        // bannerManager is set only by a successful initNetwork, so this must not be called before
        // one.
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Formats other than interstitial and banner are ignored.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            interstitialManager.notifyCachingTimeout();
        else if (AdFormat.BANNER == adConfig.adFormat)
            bannerManager.notifyCachingTimeout();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // The rewarded flag is not checked, so rewarded and non-rewarded interstitials are both
        // accepted.
        return AdFormat.INTERSTITIAL == adConfig.adFormat || AdFormat.BANNER == adConfig.adFormat;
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean fromCache) {
        return true;
    }


    // Activity Callbacks for onResume and onPause
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Not Needed Callback
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Not Needed Callback
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Compares class names, so any activity of the recorded class resumes the banner, even an
        // instance other than the one that loaded it.
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Not Needed Callback
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not Needed Callback
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.destroy();
        }
        // The activity passed to initNetwork is let go, and the network stays uninitialised until
        // the next initNetwork.
        if (activity == context) {
            // The check is by reference, so only the exact Activity from initNetwork triggers
            // this; unregistering stops further callbacks, and clearing isInitialized lets the
            // next initNetwork rerun its checks and build new managers.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            context = null;
            isInitialized = false;
        }
    }
}
