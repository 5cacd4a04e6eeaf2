/*
 * Wraps the AppLovin interstitial API behind fetch, show and availability calls, each gated by the
 * AdConfig remembered in appLovinAdConfig. fetchAd and checkAdAvailable only ask the SDK whether
 * an interstitial is ready for the Activity passed as context. showAd builds a dialog, shows it
 * and forwards display and hide events to the AdManager singleton. The remembered config is cloned
 * from the first config seen and is cleared when the ad is hidden or a show fails. Every SDK call
 * casts context to Activity, so callers must pass one.
 */
package com.tellalin.thirdparty.AppLovin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

public class AppLovinInterstitialManager {

    private static final String TAG = AppLovinInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Clone of the config the current ad is bound to; null means nothing is bound and any config
     * passes the gates in showAd and checkAdAvailable.
     */
    private AdConfig appLovinAdConfig;
    /**
     * Set only by showAd and reset to null on hide or failure, so a non-null value means a shown
     * dialog is still bound.
     */
    private AppLovinInterstitialAdDialog adDialog;

    public AppLovinInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * Reports readiness through callback; success always carries 0.0, because no reward amount is
     * tracked for interstitials.
     */
    public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback
            , Context context) {
        Log.i(TAG, "Cache Ad called !");
        try {

            if (adConfig.isRewarded) {
                Log.i(TAG, "Rewarded interstitial is not supported !");
                callback.onFailure("Invalid Ad Config.");
                return;
            }

            // A dialog still bound to another config blocks this fetch until that dialog is
            // hidden.
            if (adDialog != null && appLovinAdConfig != null && !appLovinAdConfig.equals(adConfig)) {
                // No caching
                callback.onFailure("Ad Caching Failed !");
                return;
            }

            if (adDialog != null && appLovinAdConfig != null && appLovinAdConfig.equals
                    (adConfig)
                    && AppLovinInterstitialAd.isAdReadyToDisplay((Activity) context)) {
                // We already have the interstitial for this config
                Log.i(TAG, "Interstitial is cached since last call !");
                callback.onSuccess(0.0);
                return;
            }

            // Only binds when nothing is bound; an existing binding is kept even if adConfig
            // differs.
            if (appLovinAdConfig == null) {
                appLovinAdConfig = adConfig.clone();
            }



            // Readiness comes from the SDK alone, so success here does not depend on adDialog.
            if (AppLovinInterstitialAd.isAdReadyToDisplay((Activity) context)) {
                callback.onSuccess(0.0);
            } else
                callback.onFailure("Ad Caching Failed");


        } catch (Throwable e) {
            // Any throwable, for example a ClassCastException from a non-Activity context, unbinds
            // the config so the next call starts fresh.
            appLovinAdConfig = null;
            Log.e(TAG, e.getMessage(), e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(final AdConfig config, final Callbacks.WithOnlyFailure<String> callback,
                       final  Context context) {
        Log.i(TAG, "Play Ad called !");
        try {
            // Passes when the bound config matches or nothing is bound yet; a different bound
            // config goes to requestFailed.
            if ((appLovinAdConfig != null && appLovinAdConfig.equals(config))
                    || (appLovinAdConfig == null)) {

                if (appLovinAdConfig == null) {
                    appLovinAdConfig = config.clone();
                }
                if (AppLovinInterstitialAd.isAdReadyToDisplay((Activity) context)) {
                    // A new dialog is built for each show, and only after the SDK reports an ad
                    // ready.
                    adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context),
                            (Activity) context);
                    adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            Log.i(TAG, " interstitial Displayed !");
                            AdManager.getInstance().adDisplayed(config,adNetworkInfo);
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            Log.i(TAG, " interstitial Closed !");
                            // Completion is reported before closing on every hide, since this path
                            // has no skip event.
                            AdManager.getInstance().adCompleted(config, adNetworkInfo);
                            AdManager.getInstance().adClosed(config, adNetworkInfo);
                            // Clearing both fields on hide lets the next call bind a different
                            // config.
                            adDialog.dismiss();
                            adDialog = null;
                            appLovinAdConfig = null;
                        }
                    });
                    adDialog.show();
                } else {
                    requestFailed("Ad Not Available !", callback);
                }

            } else {
                requestFailed("Ad Not Available !", callback);
            }
        } catch (Throwable e) {
           requestFailed("Ad Not Available !", callback);
        }
    }

    /**
     * Drops the dialog and binding before reporting, so the failure also resets the gate for other
     * configs.
     */
    void requestFailed(String message, Callbacks.WithOnlyFailure<String> callback) {
        adDialog= null;
        appLovinAdConfig = null;
        callback.onFailure(message);
    }

    /**
     * Uses the same config gate as showAd but never binds; any throwable yields false.
     */
    public boolean checkAdAvailable(AdConfig adConfig, Context context) {
        try {
            if ((appLovinAdConfig!= null && appLovinAdConfig.equals(adConfig))
                    || (appLovinAdConfig == null)) {
                if (AppLovinInterstitialAd.isAdReadyToDisplay((Activity) context)) {
                    return true;
                } else
                    return false;
            } else
                return false;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
            return false;
        }
    }
}
