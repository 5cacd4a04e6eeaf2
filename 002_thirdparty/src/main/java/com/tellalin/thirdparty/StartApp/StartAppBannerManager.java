/*
 * Loads one banner ad through the StartApp Banner view and places the received ad view in the
 * first container of the given BannerUnit, reporting the outcome once through the stored callback.
 * loadBanner builds the Banner with an inner Listener, and that listener, destroyBanner and
 * notifyCachingTimeout share the isTimedOut flag, which turns true once the outcome is settled so
 * later events are ignored. A non-null startAppBanner marks a request in progress or shown, and it
 * blocks new loads until something clears it.
 */
package com.tellalin.thirdparty.StartApp;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

import java.util.List;

public class StartAppBannerManager
{
    private final static String TAG = StartAppBannerManager.class.getName();
    private Banner startAppBanner;
    private BannerUnit bannerUnit;
    /**
     * False only while a load waits for its outcome; the first outcome, a timeout, destroyBanner
     * or a constructor failure sets it true.
     */
    private boolean isTimedOut;
    private final Context context;
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;

    public StartAppBannerManager(Context context)
    {
        this.context = context;

    }


    public void loadBanner(BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> loadBannerCallback)
    {
        Log.i(TAG, "Load Banner called !");

        // The field stays set after a failed load as well, so another load is refused until
        // destroyBanner, notifyCachingTimeout or the no-container path clears it.
        if (startAppBanner != null)
        {
            loadBannerCallback.onFailure(" Banner Already showing");
            return;
        }
        this.bannerUnit = bannerUnit;
        Listener listener = new Listener();
        // Stored before the Banner is built because the listener reports through this field, not
        // through the parameter.
        callback=loadBannerCallback;

        try
        {
            startAppBanner = new Banner(context, listener);
            isTimedOut = false;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
            isTimedOut = true;
            startAppBanner = null;
            loadBannerCallback.onFailure("Banner Caching Failed");
        }

    }

    public void destroyBanner()
    {
        if (startAppBanner != null)
        {
            Log.d(TAG, "Banner destroyed");
            // Marking the outcome settled makes a late onReceiveAd return early instead of
            // reaching the cleared field.
            isTimedOut=true;
            startAppBanner = null;
        }
    }

    public void notifyCachingTimeout()
    {
        String result = "Time Out In Fetching Banner";
        Log.e(TAG, result);
        isTimedOut = true;
        // null once destroyed or dropped for want of a container
        if (startAppBanner != null)
        {
            startAppBanner.hideBanner();
        }
        startAppBanner = null;
    }

    private class Listener implements BannerListener
    {

        @Override
        public void onReceiveAd(View adView)
        {
            Log.i(TAG, "Banner Fetched");
            {
                if (!isTimedOut)
                {
                    isTimedOut=true;
                    // Only index 0 is used; with three containers the ad goes into the first and
                    // the other two stay untouched.
                    List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                    if (containerList.size() > 0)
                    {
                        TellalinBannerView containerLayout = containerList.get(0);
                        // Only the first child is replaced, so a repeated load swaps the old ad
                        // view instead of stacking a second one.
                        if (containerLayout.getChildAt(0) == null)
                        {
                            containerLayout.addView(adView);
                        }
                        else
                        {
                            containerLayout.removeView(containerLayout.getChildAt(0));
                            containerLayout.addView(adView);
                        }
                        // Success carries no campaign; callers get null.
                        callback.onSuccess(null);
                        startAppBanner.showBanner();
                    }
                    else
                    {
                        // With no container the banner is hidden and dropped, which also lets a
                        // new loadBanner start.
                        startAppBanner.hideBanner();
                        startAppBanner = null;
                        callback.onFailure("No banner container");
                    }

                }
            }
        }

        @Override
        public void onFailedToReceiveAd(View adView)
        {
            if (!isTimedOut)
            {
                Log.e(TAG, "Banner load failed ");
                isTimedOut = true;
                callback.onFailure("Banner Load Failed ");
            }


        }

        @Override
        public void onClick(View adView)
        {
            //No Impl
        }
    }

}
