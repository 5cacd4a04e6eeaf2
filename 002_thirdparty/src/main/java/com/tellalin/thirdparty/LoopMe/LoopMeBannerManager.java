/*
 * Loads a LoopMe banner into the first container of a BannerUnit and reports the outcome once
 * through the caller's success/failure callback. loadBanner builds the view and listener on the UI
 * thread, binds them and starts the load; the inner listener places the view in the container when
 * the load succeeds. isTimedOut acts as a one-shot gate shared by the load step, the listener and
 * notifyCachingTimeout: it is cleared just before load() and set by whichever of success, failure,
 * exception or timeout comes first, so any later answer is dropped. resume, pause and destroy pass
 * through to the current banner, if there is one.
 */
package com.tellalin.thirdparty.LoopMe;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.loopme.LoopMeBanner;
import com.loopme.LoopMeBannerView;
import com.loopme.common.LoopMeError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

public class LoopMeBannerManager {
    private static final String TAG = LoopMeBannerManager.class.getName();
    private final String appKey;
    /**
     * The current banner: null before the first load and after destroy(); while it is bound to a
     * view, loadBanner refuses to start another load.
     */
    private LoopMeBanner mBanner;
    private String callingActivity;
    /**
     * The listener reads this field when the answer arrives, so it always holds the callback of
     * the latest loadBanner call.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private boolean isTimedOut;


    public LoopMeBannerManager(final String appkey) {
        this.appKey = appkey;
    }


    /**
     * The context must be an Activity, because it is cast to reach runOnUiThread. The method
     * returns before the load runs, and the result arrives later through callbacks.
     */
    public void loadBanner(final AdConfig config, final BannerUnit unit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, final Context context) {

        Log.i(TAG, "Load Banner called !");
        // A banner that is still bound to a view blocks a new load, and the failure is reported at
        // once without touching the UI thread.
        if ((mBanner != null) && (mBanner.isViewBinded())) {
            callbacks.onFailure(" Banner Already showing");
            return;
        }

        final LoopMeBannerListener listener = new LoopMeBannerListener();
        callback = callbacks;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {

                    final LoopMeBannerView adView = new LoopMeBannerView(context);
                    mBanner = LoopMeBanner.getInstance(appKey, context);
                    mBanner.setListener(listener);
                    mBanner.bindView(adView);
                    // The success handler reads these listener fields, so they are set before
                    // load(), which may answer at once.
                    listener.setBannerAd(adView);
                    listener.setBannerUnit(unit);
                    // Reopens the gate for this load, so the first answer from the listener is
                    // delivered.
                    isTimedOut = false;
                    mBanner.load();
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                    // Closing the gate here means any listener answer that still arrives after the
                    // exception is ignored.
                    isTimedOut = true;
                    callbacks.onFailure(" Ad Caching Failed");
                }
            }
        });

    }

    private class LoopMeBannerListener implements LoopMeBanner.Listener {


        private LoopMeBannerView loopMeBannerView = null;
        private BannerUnit bannerUnit;

        void setBannerAd(LoopMeBannerView banner) {
            loopMeBannerView = banner;
        }

        void setBannerUnit(BannerUnit unit) {
            bannerUnit = unit;
        }

        public void onLoopMeBannerLoadSuccess(LoopMeBanner bannerView) {
            Log.i(TAG, " onAdLoadSucceeded !!");

            // The first answer closes the gate. A success that arrives after a timeout or failure
            // is dropped, and nothing is added to the container.
            if (!isTimedOut) {
                isTimedOut = true;
                List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                // Only the first container is used. With an empty list the banner is destroyed and
                // the load reported as failed.
                if (containerList.size() > 0) {
                    TellalinBannerView container = containerList.get(0);

                    // Only the child at index 0 is removed before the new view is added. For
                    // example, a container already showing an earlier banner at index 0 ends up
                    // with the new view in its place.
                    if (container.getChildAt(0) == null) {
                        container.addView(loopMeBannerView);
                    } else {
                        container.removeView(container.getChildAt(0));
                        container.addView(loopMeBannerView);
                    }
                    bannerView.show();

                    // Success carries null because no campaign object is built for this network.
                    callback.onSuccess(null);
                } else {
                    destroy();
                    callback.onFailure("No banner container");
                }

            }

        }


        public void onLoopMeBannerLoadFail(LoopMeBanner bannerView, LoopMeError error) {
            if (!isTimedOut) {
                Log.e(TAG, "banner load failed " + error.getMessage());
                callingActivity = "";
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + error.getMessage());
            }
        }


        public void onLoopMeBannerShow(LoopMeBanner bannerView) {

        }

        public void onLoopMeBannerHide(LoopMeBanner bannerView) {

        }


        public void onLoopMeBannerClicked(LoopMeBanner bannerView) {

        }

        /**
         * Destroys the banner passed to the callback when the user leaves the app.
         */
        public void onLoopMeBannerLeaveApp(LoopMeBanner bannerView) {
            Log.e(TAG, "banner leave app ");
            bannerView.destroy();
        }

        public void onLoopMeBannerVideoDidReachEnd(LoopMeBanner bannerView) {

        }

        public void onLoopMeBannerExpired(LoopMeBanner bannerView) {

        }

    }

    public void resume() {
        if (mBanner != null) {
            Log.d(TAG, "Banner resumed");
            mBanner.resume();
        }

    }

    public void pause() {
        if (mBanner != null) {
            Log.d(TAG, "Banner Paused");
            mBanner.pause();
        }
    }

    /**
     * Nulling mBanner lets the next loadBanner get past the bound-view check, and a repeated call
     * does nothing.
     */
    public void destroy() {
        if ((mBanner != null)) {
            Log.d(TAG, "Banner destroyed");
            mBanner.destroy();
            mBanner = null;
        }
    }


    public void setCallingActivity(String callingActivity) {
        this.callingActivity = callingActivity;
    }

    public String getCallingActivity() {
        return callingActivity;
    }

    public void destroyBanner(AdConfig adConfig) {
        destroy();
    }


    /**
     * Closes the gate so that a load result arriving after the timeout is ignored. It reports
     * nothing to the callback and leaves the banner in place; the reason is only logged.
     */
    public void notifyCachingTimeout() {

        final String reason = "Time Out In Fetching Ad";
        isTimedOut = true;
        callingActivity = "";
        Log.e(TAG, reason);
    }

}
