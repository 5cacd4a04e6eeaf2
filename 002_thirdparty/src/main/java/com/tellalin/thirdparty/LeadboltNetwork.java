/*
 * Adapts the AppTracker SDK to the AdNetwork interface for non-rewarded video and interstitial
 * ads, which map to the "video" and "inapp" units. initNetwork must run first: it needs an ApiKey
 * in the custom data, starts a session with auto caching and installs one AdListener. The first
 * cacheAd, showAd or checkAdAvailability claims a single adConfig slot, and configs that differ
 * are refused until a close, failure, timeout or error sets it back to null. cacheAd answers at
 * once when the unit is ready; otherwise it stores its callback for the listener, which answers at
 * most once per load through the isTimedOut flag.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

@Keep
public class LeadboltNetwork implements AdNetwork {

    private static final String TAG = LeadboltNetwork.class.getName();

    private AdNetworkInfo adNetworkInfo;
    private boolean isInitialized = false;
    /**
     * Clone of the config that owns the slot. Requests are compared to it with equals.
     */
    private AdConfig adConfig;
    private Context context;
    /**
     * Pending cacheAd callback, answered by onModuleCached or onModuleFailed.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * True once the pending load has been answered, has failed or has timed out; while it is set,
     * the listener ignores load results.
     */
    private boolean isTimedOut;
    private AdListener listener;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Log.i(TAG, "Init network called!!");
        synchronized (LeadboltNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized !");
                return;
            }
            // Without the SDK, init returns before storing anything and the network stays
            // uninitialised.
            if (!sdkEnabled())
                return;
            this.adNetworkInfo = adNetworkInfo;
            this.context = context;
            if (adNetworkInfo == null || adNetworkInfo.getCustomData() == null
                    || !adNetworkInfo.getCustomData().containsKey("ApiKey")) {
                Log.e(TAG, "Init Configurations Error !");
                return;
            }
            // listener is only created after startSession succeeds. cacheAd uses it, so before
            // init completes cacheAd ends in its catch and reports failure.
            String apiKey = this.adNetworkInfo.getCustomData().get("ApiKey");
            try {
                AppTracker.startSession(context, apiKey, AppTracker.ENABLE_AUTO_CACHE);
                listener = new AdListener();
                AppTracker.setModuleListener(listener);
                Log.i(TAG, "Network initialized !");
                isInitialized = true;
            } catch (Throwable e) {
                Log.e(TAG, " SDK Init error or SDK error");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean sdkEnabled() {
        try {
            Class.forName("com.apptracker.android.track.AppTracker");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> onCache) {
        Log.i(TAG, "cache Ad called !");
        try {
            // Example: if the slot holds config A, cacheAd(B) with B not equal to A fails at once,
            // while cacheAd(A) proceeds. With an empty slot, a clone of the request is stored.
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                onCache.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            String unitId = "video";
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                unitId = "inapp";
            }
            // The listener receives the request's own instance, not the stored clone.
            listener.setAdConfig(adConfig);
            // A unit that is already cached is answered synchronously with 0.0, and no load is
            // started.
            if (AppTracker.isAdReady(unitId)) {
                onCache.onSuccess(0.0);
                return;
            }
            // callback and isTimedOut are set before the load starts, so any result the listener
            // delivers finds them in place.
            callback = onCache;
            isTimedOut = false;
            AppTracker.loadModuleToCache(context, unitId);
        } catch (Throwable e) {
            // On error the slot is freed, and isTimedOut stops the listener from answering any
            // earlier stored callback.
            this.adConfig = null;
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            onCache.onFailure("Cache ad Failed");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> onShow) {
        Log.i(TAG, "Show ad called !");
        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                onShow.onFailure("Fetch ad Failed. Wrong AdConfig.");
                return;
            } else if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            String unitId = "video";

            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                unitId = "inapp";
            }

            if (AppTracker.isAdReady(unitId)) {
                // loadModule displays the cached module. Display and close events arrive through
                // AdListener, for the config shown.
                listener.setAdConfig(adConfig);
                AppTracker.loadModule(context, unitId);
            } else {
                Log.i(TAG, "No ad is currently available !");
                // requestFailed also frees the slot, so after a failed show another config can
                // claim it.
                requestFailed("Show ad failed", onShow);
            }
        } catch (Throwable e) {
            requestFailed("Show ad failed", onShow);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> success) {

        boolean claimed = false;
        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                success.onFailure("Fetch ad Failed. Wrong AdConfig.");
                return;
            } else if (this.adConfig == null) {
                // An availability check also claims the slot when it is empty, and gives it back
                // when there is no ad.
                this.adConfig = adConfig.clone();
                claimed = true;
            }

            String unitId = "video";

            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                unitId = "inapp";
            }

            if (AppTracker.isAdReady(unitId)) {
                // the campaign is not exposed, so none is passed on
                success.onSuccess(null);
                return;
            } else {
                Log.i(TAG, "No ad is currently available !");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        // A slot that was already held before this call is left in place.
        if (claimed) {
            this.adConfig = null;
        }
        success.onFailure("No ad is currently available !");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                             Callbacks.WithSuccessAndFailure<AdCampaign, String> onComplete) {
        onComplete.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // With isTimedOut set, a later onModuleCached or onModuleFailed skips the stored callback.
        // The slot is also freed for the next request.
        isTimedOut = true;
        String error_msg = "Time Out In Fetching Ad";
        Log.e(TAG, error_msg);
        this.adConfig = null;
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Neither supported format is rewarded, so there is no value.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Rejects branding, banners and every rewarded config; only non-rewarded video and
        // interstitial pass.
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        } else if (AdFormat.VIDEO == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            return false;
        }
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isVerifyCached) {
        return true;
    }

    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> onShow) {
        // Frees the slot before reporting, unlike a plain failure callback.
        this.adConfig = null;
        onShow.onFailure(message);
    }

    /**
     * Listener shared by all requests. config holds the config from the last cacheAd or showAd.
     */
    private class AdListener implements AppModuleListener {

        private AdConfig config;

        void setAdConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onMediaFinished(boolean completed) {
            Log.i(TAG, "Ad Completed");
            // completed true reports adCompleted and false reports adClosed; in both cases the
            // slot is freed.
            if (completed) {
                AdManager.getInstance().adCompleted(this.config, adNetworkInfo);
            } else {
                AdManager.getInstance().adClosed(this.config, adNetworkInfo);
            }
            // adConfig here is the outer network's slot, not this listener's config.
            adConfig = null;
        }

        @Override
        public void onModuleCached(String location) {
            Log.i(TAG, "Ad Received");
            // Answers the pending cacheAd once; after a timeout, a failure or an earlier answer
            // the event is ignored.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onModuleLoaded(String location) {
            Log.i(TAG, "Ad Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onModuleClicked(String location) {
        }

        @Override
        public void onModuleClosed(String location) {
            Log.i(TAG, "Ad Closed");
            // A close is always reported and frees the slot, without checking isTimedOut.
            AdManager.getInstance().adClosed(this.config, adNetworkInfo);
            adConfig = null;
        }

        @Override
        public void onModuleFailed(String location, String error, boolean isCache) {
            Log.i(TAG, "Ad Load Failed " + error);
            // Only a load still awaiting an answer reports failure and frees the slot; failures
            // that arrive after a timeout are only logged.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad load failed " + error);
                adConfig = null;
            }
        }
    }
}
