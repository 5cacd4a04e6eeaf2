/*
 * Caches and shows a LoopMe interstitial for one screen at a time and forwards its display events
 * to AdManager. fetchAd claims the ad for a screen by storing its name in currentScreen, then
 * starts a load on the UI thread. The listener answers cachingCallback once, guarded by the
 * isTimedOut flag, which is cleared before each load and set by the first answer, an exception or
 * a timeout. showAd and isInterstitialAvailable honour the screen claim. Failure, hide, leave-app
 * and timeout paths release the claim by clearing currentScreen and loopmeAdConfig, and most of
 * them also destroy the SDK object on the UI thread.
 */
package com.tellalin.thirdparty.LoopMe;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.loopme.LoopMeInterstitial;
import com.loopme.common.LoopMeError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

public class LoopMeInterstitialManager {

    private static final String TAG = LoopMeInterstitialManager.class.getName();

    /**
     * Passed with the listener's config to every AdManager event.
     */
    private AdNetworkInfo adNetworkInfo;
    /**
     * Must be an Activity, because every UI-thread step casts it.
     */
    private final Context context;
    private Callbacks.WithSuccessAndFailure<Double, String> cachingCallback;

    /**
     * True once the current fetch has been answered or given up, so that later load results do not
     * reach cachingCallback.
     */
    private boolean isTimedOut = false;

    /**
     * Clone of the config that first claimed the ad; it is set only while null. The listener
     * compares its own config to it with equals to decide whether a late failure still owns the
     * claim.
     */
    private AdConfig loopmeAdConfig;
    /**
     * Empty means no screen holds the ad. Otherwise it holds the claiming screen's name, and all
     * checks compare against it ignoring case.
     */
    private String currentScreen = "";
    private LoopMeInterstitial interstitial;

    public LoopMeInterstitialManager(AdNetworkInfo adNetworkInfo,
                              Context context) {
        this.adNetworkInfo = adNetworkInfo;
        this.context = context;
    }

    public void fetchAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks,final String appKey) {

        Log.i(TAG, "cache Interstitial called !");
        // Example: with currentScreen "Home", a fetch from "home" goes ahead, but one from
        // "Settings" fails at once and leaves the claim and the cached ad untouched.
        if ((currentScreen.length() != 0) && (!currentScreen.equalsIgnoreCase(config.screenName))) {

            callbacks.onFailure("Ad Caching Failed !");
            return;
        }

        // The listener keeps this fetch's config, and every AdManager event it sends reports that
        // config.
        final LoopmeAdListener listener = new LoopmeAdListener(config);
        cachingCallback = callbacks;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A repeat fetch while the claim is held keeps the earlier clone, because the
                    // clone is only made while the field is null.
                    if (loopmeAdConfig == null) {
                        loopmeAdConfig = config.clone();
                    }


                    interstitial = LoopMeInterstitial.getInstance(appKey, context);
                    interstitial.setListener(listener);

                    currentScreen = config.screenName;
                    // Open before load(), which may answer at once.
                    isTimedOut = false;
                    interstitial.load();
                } catch (Throwable e) {
                    // After an exception the claim is released and the gate is closed, so the
                    // failure below is the only answer the caller receives.
                    currentScreen = "";
                    isTimedOut = true;
                    Log.e(TAG, e.getMessage(), e);
                    callbacks.onFailure("Caching Failed ");
                }
            }
        });
    }


    /**
     * Nothing reports success here. A displayed ad is signalled later by the listener's show event
     * to AdManager.
     */
    public void showAd(AdConfig config,Callbacks.WithOnlyFailure<String> failureCallback) {

        Log.i(TAG, "show Interstitial called !");
        try {

            // VIDEO is rejected, leaving the screen claim and the cached ad as they are.
            if (AdFormat.VIDEO == config.adFormat) {
                failureCallback.onFailure("Invalid Ad Format.Play Ad Failed");
                return;
            }

            // If the ad is held by another screen, only the failure is reported.
            if ((currentScreen.length() == 0) || (currentScreen.equalsIgnoreCase(config.screenName))) {

                // If no ad is ready, requestFailed releases the claim and destroys the
                // interstitial, so the next fetch starts afresh.
                if ((interstitial != null) && (interstitial.isReady())) {
                    interstitial.show();
                } else {
                    Log.i(TAG, "No interstitial is currently available!!");
                    requestFailed("Interstitial Not Available !",failureCallback);
                }

            } else {
                failureCallback.onFailure("Interstitial held by another screen !");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Show interstitial Failed", e);

            requestFailed("Show interstitial Failed !",failureCallback);
        }
    }


    /**
     * The claim is cleared at once, but the destroy goes through runOnUiThread: it runs
     * immediately on the UI thread and is posted from any other thread, so the failure can be
     * reported before the destroy has happened.
     */
    private void requestFailed(String msg,Callbacks.WithOnlyFailure<String> failureCallback) {
        currentScreen = "";
        loopmeAdConfig = null;

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (interstitial != null) {
                    interstitial.destroy();
                }
            }
        });

        failureCallback.onFailure(msg);
    }

    /**
     * Returns false when another screen holds the claim, when no ad is ready, and when the check
     * throws.
     */
    public boolean isInterstitialAvailable(AdConfig config) {

        try {

            if (!(((currentScreen.length() == 0) || (currentScreen.equalsIgnoreCase(config.screenName))))) {
                return false;
            }

            if ((interstitial != null) && interstitial.isReady()) {
                Log.d(TAG, "Interstitial is available and ready !");
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        return false;
    }


    private class LoopmeAdListener implements LoopMeInterstitial.Listener {

        private final AdConfig adConfig;

       LoopmeAdListener(AdConfig adConfig) {

            this.adConfig = adConfig;
        }


        public void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial) {
            Log.i(TAG, "interstitial Load Success");
            // Only the first answer of a fetch reaches the caller, and its value is always 0.0.
            if (!isTimedOut) {
                isTimedOut = true;
                cachingCallback.onSuccess(0.0);
            }
        }

        public void onLoopMeInterstitialLoadFail(LoopMeInterstitial loopMeInterstitial, final LoopMeError error) {
            Log.i(TAG, "interstitial Load Fail ! " + error.getMessage());
            // A failure that comes as the first answer releases the claim, destroys the ad and
            // reports the failure.
            if (!isTimedOut) {
                loopmeAdConfig = null;
                currentScreen = "";
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (interstitial != null) {
                            interstitial.destroy();
                        }
                    }
                });
                isTimedOut = true;
                cachingCallback.onFailure("Interstitial Load Failed ! " + error.getMessage());
            } else if (adConfig.equals(loopmeAdConfig)) {
                // an answered load that failed later (the reload of an expired ad) gives up its claim
                loopmeAdConfig = null;
                currentScreen = "";
            }
        }

        /**
         * The display is reported with the config of the fetch whose listener is attached.
         */
        public void onLoopMeInterstitialShow(LoopMeInterstitial loopMeInterstitial) {
            Log.i(TAG, "Interstitial Show");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        /**
         * Closing the ad releases the claim and destroys the interstitial, so a fetch from any
         * screen is then allowed.
         */
        public void onLoopMeInterstitialHide(LoopMeInterstitial loopMeInterstitial) {
            Log.i(TAG, "Interstitial Hide");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
            loopmeAdConfig = null;
            if (loopMeInterstitial != null) {
                loopMeInterstitial.destroy();
            }
        }

        public void onLoopMeInterstitialClicked(LoopMeInterstitial loopMeInterstitial) {
        }


        /**
         * Leaving the app releases the claim and reports a skip, but does not destroy the
         * interstitial.
         */
        public void onLoopMeInterstitialLeaveApp(LoopMeInterstitial loopMeInterstitial) {
            Log.i(TAG, "Interstitial LeaveApp");
            AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);

            currentScreen = "";
            loopmeAdConfig = null;
        }


        /**
         * isTimedOut is still true from the earlier result, so this reload's outcome never reaches
         * cachingCallback; its failure releases the claim.
         */
        public void onLoopMeInterstitialExpired(LoopMeInterstitial loopMeInterstitial) {
            Log.i(TAG, "Interstitial Expired");
            if (loopMeInterstitial != null) {
                loopMeInterstitial.load();
            }
        }


        /**
         * Reaching the end of the video counts as both completed and gratified, with a reward of
         * 0.0.
         */
        public void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial loopMeInterstitial) {

            Log.i(TAG, "Interstitial VideoDidReachEnd");
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adGratified(adConfig, 0.0, adNetworkInfo);
        }
    }


    /**
     * Closes the gate so that late load answers never reach cachingCallback, releases the claim
     * and destroys the interstitial. The caller receives no failure from here; the reason is only
     * logged.
     */
    public void notifyCachingTimeout() {

        final String reason = "Time Out In Fetching interstitial";
        isTimedOut = true;
        loopmeAdConfig = null;
        currentScreen = "";
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (interstitial != null) {
                    interstitial.destroy();
                }
            }
        });
        Log.e(TAG, reason);
    }




}
