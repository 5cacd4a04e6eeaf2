/*
 * Connects the Facebook ads SDK to the AdNetwork interface. initNetwork checks that the SDK
 * classes load, that it was given an Activity and that there is customData, then builds a banner
 * manager and an interstitial manager that share the optional test device id. Caching, showing and
 * availability checks go to the interstitial manager, and banner loading and destroying go to the
 * banner manager. The network also listens to every activity's lifecycle, so that destroying the
 * activity it was started with unregisters it and clears the initialised state. The ad calls use
 * managers that only a successful initNetwork creates, so they must come after it.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Facebook.FacebookBannerManager;
import com.tellalin.thirdparty.Facebook.FacebookInterstitialManager;

@Keep
public class FacebookNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    /**
     * Key looked up in customData; a missing entry gives null, which is passed to both managers as
     * is.
     */
    private static final String TEST_DEVICE_ID = "TestDeviceId";
    private static final String TAG = FacebookNetwork.class.getName();
    /**
     * Set only at the end of a fully successful init and cleared by onActivityDestroyed, which
     * lets a later initNetwork run again.
     */
    private boolean isInitialized = false;
    private FacebookInterstitialManager facebookInterstitialManager;
    private FacebookBannerManager facebookBannerManager;
    /**
     * The Activity given to initNetwork. onActivityDestroyed compares against it by identity, and
     * loadBannerAd relies on it being non-null.
     */
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;

    public FacebookNetwork() {
    }

    @Override
    public void initNetwork(Context context, AdNetworkInfo networkInfo) {
        Log.i(TAG, "Init network called !");
        // Locks on the class object, so init calls on any FacebookNetwork instances run one at a
        // time.
        synchronized (FacebookNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized !");
                return;
            }

            // The SDK check runs before the context check. A missing SDK returns quietly, since
            // sdkEnabled logs its own error.
            if (!sdkEnabled()) {
                return;
            }

            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error ! Needs Activity context");
                return;
            }

            // Only non-null customData is required, so init succeeds even without a test device
            // id.
            if (extrasAreValid(networkInfo)) {
                this.context = context;
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                this.adNetworkInfo = networkInfo;
                String testDeviceId = networkInfo.getCustomData().get(TEST_DEVICE_ID);
                facebookBannerManager = new FacebookBannerManager(networkInfo, testDeviceId);
                facebookInterstitialManager = new FacebookInterstitialManager(networkInfo, testDeviceId);
                Log.i(TAG, "Network initialized !!");
                isInitialized = true;
            } else
                Log.e(TAG, "Configurations Error!");
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Called for every activity in the app, not only the one passed to initNetwork. Registration
     * happens only on the path that also creates the banner manager. When the activity passed to
     * initNetwork goes, the network lets it go too and stays uninitialised until the next
     * initNetwork.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, activity.getClass().getName() + " destroyed");
        // Runs for every destroyed activity, not just the init one, so the banner manager can drop
        // banners tied to that activity.
        facebookBannerManager.destroy(activity);
        // Identity check: another activity of the same class does not reset the network.
        if (activity == context) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            context = null;
            isInitialized = false;
        }
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // Every format is cached through the interstitial manager; the format is not checked here.
        facebookInterstitialManager.fetchAd(config, callbacks, context);
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Play interstitial called!!");
        facebookInterstitialManager.showAd(config, failureCallback);
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Log.i(TAG, "Facebook Check Ad Available called !");

        // Success carries no campaign object, only the fact that an interstitial is ready.
        if (facebookInterstitialManager.isInterstitialAvailable(config))
            callbacks.onSuccess(null);
        else
            callbacks.onFailure("No Ad Available.");
    }

    @Override
    public void loadBannerAd(AdConfig config, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Log.d(TAG, "Load Banner called");
        // context becomes null once the init activity is destroyed, so this reports failure
        // instead of passing null on.
        if (context instanceof Activity)
            facebookBannerManager.loadBanner(config, context, bannerUnit, callbacks);
        else
            callbacks.onFailure("Banner Load Failed ! Needs Activity context !");
    }

    @Override
    public void destroyBannerAd(AdConfig config) {
        facebookBannerManager.destroyBanner(config);
    }

    @Override
    public void notifyCachingTimeout(AdConfig config) {
        // Formats other than interstitial and banner have no timeout handling.
        if (AdFormat.INTERSTITIAL == config.adFormat)
            facebookInterstitialManager.notifyCachingTimeout();
        else if (AdFormat.BANNER == config.adFormat)
            facebookBannerManager.notifyCachingTimeout();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No reward value is reported for any config.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Branding, rewarded interstitial and video are refused. A non-rewarded interstitial, a
        // banner or any other format returns true; e.g. adFormat INTERSTITIAL with isRewarded
        // false gives true.
        if (AdFormat.BRANDING == config.adFormat) {
            return false;
        } else if (AdFormat.INTERSTITIAL == config.adFormat) {
            if(config.isRewarded)
                return false;
            else
                return true;
        } else if (AdFormat.VIDEO == config.adFormat) {
            return false;
        } else
            return true;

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
    public boolean verifyCampaignForAdConfig(AdConfig config, boolean verifyCached) {
        return true;
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        // No particular key is required, unlike the other networks' checks.
        return (adNetworkInfo != null)
                && (adNetworkInfo.getCustomData() != null);
    }

    private boolean sdkEnabled() {
        try {
            // Catching Throwable also covers linkage errors such as NoClassDefFoundError, not only
            // ClassNotFoundException, so a partial SDK also counts as absent.
            Class.forName("com.facebook.ads.Ad");
            Class.forName("com.facebook.ads.AdError");
            Class.forName("com.facebook.ads.AdSettings");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
    }
}
