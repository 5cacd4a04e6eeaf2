/*
 * Caches and shows StartApp full-page interstitials for the host AdManager: fetchAd starts a load,
 * isInterstitialAvailable checks for a ready ad, and showAd displays it. The adConfig field is a
 * slot claimed by a clone of the first config given to fetchAd or showAd, and any call with a
 * different config is refused until close, not-displayed, load failure, show failure or timeout
 * releases it. The inner AdListener handles both load and display events. It stores the received
 * ad in interstitialAd and reports display and close to AdManager with the config it was built
 * with. The isTimedOut flag makes the fetch callback fire at most once per load.
 */
package com.tellalin.thirdparty.StartApp;

import android.content.Context;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppInterstitialManager
{
    private final static String TAG = StartAppInterstitialManager.class.getName();
    /**
     * Set by onReceiveAd and cleared on close, not-displayed, show failure and timeout.
     */
    private Ad interstitialAd = null;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    /**
     * False only while a started load waits for its outcome; any outcome or notifyCachingTimeout
     * sets it true.
     */
    private boolean isTimedOut;
    private StartAppAd startAppAd;
    /**
     * Callback of the latest fetchAd that actually started a load; an early success for an already
     * ready ad does not replace it.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    public StartAppInterstitialManager(AdNetworkInfo adNetworkInfo, Context context)
    {
        this.adNetworkInfo = adNetworkInfo;
        startAppAd = new StartAppAd(context);

    }


    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback)
    {
        Log.i(TAG, "cache Interstitial called !");
        try
        {
            // Example: fetching with config A and then with B before A is released fails at once,
            // without touching A's load or callback.
            if (this.adConfig != null && !adConfig.equals(this.adConfig))
            {
                callback.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null)
            {
                this.adConfig = adConfig.clone();
            }

            // A ready ad answers success 0.0 immediately, without a new load and without changing
            // isTimedOut.
            if (interstitialAd != null && interstitialAd.isReady())
            {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;
            AdListener listener = new AdListener(adConfig);

            startAppAd.loadAd(StartAppAd.AdMode.FULLPAGE, listener);
            isTimedOut = false;
        }
        catch (Throwable e)
        {
            this.adConfig = null;
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            callback.onFailure("Cache Interstitial Failed");
        }
    }

    private class AdListener implements AdDisplayListener, AdEventListener
    {
        /**
         * The config passed to fetchAd or showAd, not the stored clone, is what AdManager
         * receives.
         */
        private final AdConfig adConfig;

        public AdListener(AdConfig adConfig)
        {
            this.adConfig = adConfig;
        }

        @Override
        public void adHidden(Ad ad)
        {
            Log.i(TAG, "Interstitial Closed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            interstitialAd = null;
            // Releasing the slot lets the next fetchAd use any config.
            StartAppInterstitialManager.this.adConfig = null;
        }

        @Override
        public void adDisplayed(Ad ad)
        {
            Log.i(TAG, "Interstitial Displayed");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void adClicked(Ad ad)
        {
            // no impl
        }

        /**
         * Treated exactly like a close, so AdManager sees the show as ended and the slot is freed.
         */
        @Override
        public void adNotDisplayed(Ad ad)
        {
            Log.i(TAG, "Interstitial Not Displayed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            interstitialAd = null;
            StartAppInterstitialManager.this.adConfig = null;
        }

        @Override
        public void onReceiveAd(Ad ad)
        {

            Log.i(TAG, "Interstitial Received");
            // Stored even when the outcome is already settled; after a timeout the slot is empty,
            // so a late ready ad then counts as available for any config.
            interstitialAd = ad;
            {
                if (!isTimedOut)
                {
                    isTimedOut = true;
                    callback.onSuccess(0.0);
                }
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad ad)
        {
            Log.i(TAG, "Interstitial Load Failed");
            if (!isTimedOut)
            {
                isTimedOut = true;
                callback.onFailure("Interstitial load failed");
                // The slot is freed only when this failure is the reported outcome.
                StartAppInterstitialManager.this.adConfig = null;
            }

        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback)
    {
        Log.i(TAG, "Show interstitial called !");
        try
        {
            if (this.adConfig != null && !adConfig.equals(this.adConfig))
            {
                failureCallback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null)
            {
                this.adConfig = adConfig.clone();
            }

            // Display and close events of this show go to a fresh listener tied to this call's
            // config.
            if (interstitialAd != null && interstitialAd.isReady())
            {
                startAppAd.showAd(new AdListener(adConfig));
            }
            else
            {
                Log.i(TAG, "No interstitial is currently available !");
                requestFailed("Show interstitial failed", failureCallback);
            }
        }
        catch (Throwable e)
        {
            requestFailed("Show interstitial failed", failureCallback);
        }

    }

    private void requestFailed(String errorMsg, Callbacks.WithOnlyFailure<String> failureCallback)
    {
        // Clearing slot and ad before reporting means the next fetchAd starts a new load.
        adConfig = null;
        interstitialAd = null;
        failureCallback.onFailure(errorMsg);
    }

    /**
     * Only reads state: it claims no slot, and a different config than the one holding the slot
     * gives false.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig)
    {
        try
        {
            if (this.adConfig != null && !adConfig.equals(this.adConfig))
            {
                return false;
            }

            if (interstitialAd != null && interstitialAd.isReady())
            {
                Log.d(TAG, "Interstitial is available and ready !");
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Failed to find availability", e);
            return false;
        }
    }

    public void notifyCachingTimeout()
    {
        // The load itself is not stopped; its later events are ignored apart from storing a
        // received ad.
        isTimedOut = true;
        String result = "Time Out In Fetching Interstitial";
        Log.e(TAG, result);
        adConfig = null;
        interstitialAd = null;
    }


}
