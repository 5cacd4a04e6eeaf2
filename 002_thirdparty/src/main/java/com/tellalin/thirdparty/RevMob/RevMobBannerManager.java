/*
 * Preloads one RevMob banner at a time and places it in the first container of a banner unit,
 * acting as its own RevMob listener. revMobAdConfig locks the manager to one config until a
 * timeout, a release with a banner present or an exception clears it. loadBanner stores the
 * callback and banner unit and starts a preload. On receipt, a UI-thread task swaps the banner
 * into the container, shows it and reports success. isTimedOut lets only the first of receipt,
 * failure or timeout count, and also tells loadBanner whether an existing banner is settled. The
 * context is cast to Activity, so it must be one.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;

import java.util.List;

public class RevMobBannerManager extends RevMobAdsListener {

    private static final String TAG = RevMobBannerManager.class.getName();
    private final RevMob revMobInstance;
    private final Context context;
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * Non-null from the start of a preload until it is released, whether or not the ad has
     * arrived.
     */
    private RevMobBanner banner =  null;
    private boolean isTimedOut;
    private AdConfig revMobAdConfig;
    private BannerUnit bannerUnit;

    public RevMobBannerManager(RevMob instance, Context ctx) {
        this.context = ctx;
        revMobInstance = instance;

    }

    public void loadBanner(final AdConfig config, final BannerUnit bannerUnit,
            final Callbacks.WithSuccessAndFailure<AdCampaign, String> callBacks) {
        Log.i(TAG, "Load banner called !");
        try {
            // A load with a different config fails while another config holds the lock.
            if (revMobAdConfig != null && !config.equals(revMobAdConfig)) {
                callBacks.onFailure("Wrong AdConfig");
                return;
            } else if (revMobAdConfig == null) {
                revMobAdConfig = config.clone();
            }
            // An existing banner is reported as loaded without preloading again; one still
            // loading fails this request.
            if (banner != null) {
                // Example: a banner that already arrived, with isTimedOut true, gives success
                // without a new preload. One still pending, with isTimedOut false, gives failure.
                if (isTimedOut) {
                    callBacks.onSuccess(null);
                } else {
                    callBacks.onFailure("Banner still loading");
                }
                return;
            }
            callback = callBacks;
            this.bannerUnit = bannerUnit;
            // If the context is not an Activity, the cast throws and the catch below reports a
            // failure.
            banner = revMobInstance.preLoadBanner((Activity) context, this);
            isTimedOut= false;
            
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            banner = null;
            revMobAdConfig = null;
            callBacks.onFailure("Banner Loading Failed");
        }
    }

    public void destroyBanner() {
        if (banner != null) {
            // Does nothing when no banner exists, and in that case the lock is left in place.
            banner.release();
            banner = null;
            revMobAdConfig = null;
        }
    }

    public void notifyCachingTimeout() {
        String message = "Time Out In Fetching Banner";
        Log.e(TAG, message);
        isTimedOut = true;
        // the banner that did not come in time is released, so the next load preloads again
        destroyBanner();
        // Needed because destroyBanner leaves the lock set when no banner was created.
        revMobAdConfig = null;
    }

    
    @Override
    public void onRevMobAdReceived() {
        Log.i(TAG, "Banner Loaded !");
        if (!isTimedOut) {
            // Set on the calling thread, so a second report for this load is dropped even before
            // the UI task runs.
            isTimedOut = true;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                        if (containerList.size() > 0) {
                            TellalinBannerView container = containerList.get(0);
                            // Any view already first in the container is removed, so the container
                            // holds a single banner.
                            if (container.getChildAt(0) == null) {
                               container.addView(banner);
                            } else {
                                container.removeView(container.getChildAt(0));
                                container.addView(banner);
                            }
                            banner.show();
                            callback.onSuccess(null);
                        } else {
                            // With no container to show in, the banner is released, the config
                            // lock cleared and the load reported as failed.
                            destroyBanner();
                            callback.onFailure("No banner container");
                        }
                }
            });
        }
    }

    @Override
    public void onRevMobAdNotReceived(final String message) {
        Log.i(TAG, " onError !! " + message);
        if (!isTimedOut) {
            isTimedOut = true;
            // Failure is reported at once, and the banner is released on the UI thread afterwards,
            // which also clears the lock.
            callback.onFailure("Banner Load Failed ! " + message);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    destroyBanner();
                }
            });
        }
    }


    @Override
    public void onRevMobAdDisplayed() {
        Log.i("RevMob", "Banner Displayed");
    }

}
