/*
 * Caches and shows StartApp video ads, plain or rewarded, for the host AdManager, in the same way
 * as the interstitial manager: fetchAd loads, isVideoAvailable checks and showAd displays. The
 * adConfig slot holds a clone of the first config used and refuses other configs until a close,
 * not-displayed, load failure, show failure or timeout frees it. The isTimedOut flag makes the
 * fetch callback fire once. The inner AdListener also receives video completion and reports
 * completion and, for rewarded configs, gratification to AdManager. Unlike the interstitial
 * manager, a received video is kept only for the config that started the load, and a timeout does
 * not drop an ad already loaded.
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
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppVideoManager
{
    private final static String TAG = StartAppVideoManager.class.getName();
    private Ad videoAd = null;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    /**
     * False only while a started load waits for its outcome; any outcome or notifyCachingTimeout
     * sets it true.
     */
    private boolean isTimedOut;
    private StartAppAd startAppAd;
    /**
     * Callback of the latest fetchAd that started a load.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    public StartAppVideoManager(AdNetworkInfo adNetworkInfo, Context context)
    {
        this.adNetworkInfo = adNetworkInfo;
        startAppAd = new StartAppAd(context);

    }


    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback)
    {
        Log.i(TAG, "cache Video called !");
        try
        {
            // A config other than the one holding the slot is refused at once; the pending load
            // and callback stay as they are.
            if (this.adConfig != null && !adConfig.equals(this.adConfig))
            {
                callback.onFailure("Fetch Video Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null)
            {
                this.adConfig = adConfig.clone();
            }

            // A ready video answers success 0.0 immediately without a new load.
            if (videoAd != null && videoAd.isReady())
            {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;
            AdListener listener = new AdListener(adConfig);
            // The isRewarded flag picks the load mode; completion of a rewarded video later also
            // triggers gratification.
            if (adConfig.isRewarded) //rewarded video
            {
                startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, listener);
            }
            else
            {
                startAppAd.loadAd(StartAppAd.AdMode.VIDEO, listener);
            }
            // Completion events go to this fetch's listener, not to the one made in showAd, so
            // they report the config of the last load started.
            startAppAd.setVideoListener(listener);

            isTimedOut = false;
        }
        catch (Throwable e)
        {
            this.adConfig = null;
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            callback.onFailure("Cache Video Failed");
        }
    }

    private class AdListener implements AdDisplayListener, AdEventListener, VideoListener
    {
        private final AdConfig adConfig;

        public AdListener(AdConfig adConfig)
        {
            this.adConfig = adConfig;
        }

        @Override
        public void adHidden(Ad ad)
        {
            Log.i(TAG, "Video Closed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            videoAd = null;
            // Closing frees the slot so the next fetchAd may use any config.
            StartAppVideoManager.this.adConfig = null;
        }

        @Override
        public void adDisplayed(Ad ad)
        {
            Log.i(TAG, "Video Displayed");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void adClicked(Ad ad)
        {
            // no impl
        }

        /**
         * Handled like a close, so AdManager sees the show as ended and the slot is released.
         */
        @Override
        public void adNotDisplayed(Ad ad)
        {
            Log.i(TAG, "Video Not Displayed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            videoAd = null;
            StartAppVideoManager.this.adConfig = null;
        }

        @Override
        public void onReceiveAd(Ad ad)
        {

            Log.i(TAG, "Video Loaded");
            // Stored even after the result is settled while its config holds the slot, so a late ad
            // can still be found by isVideoAvailable, but not for another config.
            if (!isTimedOut || adConfig.equals(StartAppVideoManager.this.adConfig))
            {
                videoAd = ad;
            }
            {
                // Only the first outcome of a load is reported, as success 0.0.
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
            Log.i(TAG, "Video Load Failed");
            if (!isTimedOut)
            {
                isTimedOut = true;
                callback.onFailure("Video load failed");
                // The slot is released only when this failure is the reported outcome.
                StartAppVideoManager.this.adConfig = null;
            }

        }

        @Override
        public void onVideoCompleted()
        {
            Log.i(TAG, "Video Completed");
            // Reported on every completion; a rewarded config also gets gratification with an
            // amount of 0.00.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            if (adConfig.isRewarded)
            {
                AdManager.getInstance().adGratified(adConfig, 0.00, adNetworkInfo);
            }
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback)
    {
        Log.i(TAG, "Show video called !");
        try
        {
            if (this.adConfig != null && !adConfig.equals(this.adConfig))
            {
                failureCallback.onFailure("Fetch video Failed. Wrong AdConfig.");
                return;
            }

            if (this.adConfig == null)
            {
                this.adConfig = adConfig.clone();
            }

            // Display events of this show go to a new listener for this call's config.
            if (videoAd != null && videoAd.isReady())
            {
                startAppAd.showAd(new AdListener(adConfig));
            }
            else
            {
                Log.i(TAG, "No video is currently available !");
                requestFailed("Show video failed", failureCallback);
            }
        }
        catch (Throwable e)
        {
            requestFailed("Show video failed", failureCallback);
        }

    }

    private void requestFailed(String errorMsg, Callbacks.WithOnlyFailure<String> failureCallback)
    {
        // Clearing slot and video means a later fetchAd starts a new load.
        adConfig = null;
        videoAd = null;
        failureCallback.onFailure(errorMsg);
    }

    /**
     * Only reads state and claims no slot; a config other than the slot holder gives false.
     */
    public boolean isVideoAvailable(AdConfig adConfig)
    {
        try
        {
            if (this.adConfig != null && !adConfig.equals(this.adConfig))
            {
                return false;
            }

            if (videoAd != null && videoAd.isReady())
            {
                Log.d(TAG, "Video is available and ready !");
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
        isTimedOut = true;
        String result = "Time Out In Fetching Video";
        Log.e(TAG, result);
        // The slot is freed but videoAd stays, so a video loaded before the timeout remains
        // showable, while a late ad is stored only if its config holds the slot again.
        adConfig = null;
    }


}
