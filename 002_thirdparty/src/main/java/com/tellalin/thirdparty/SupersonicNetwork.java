/*
 * Adapts the Supersonic mediation SDK to AdNetwork, for rewarded video and non-rewarded
 * interstitials only. initNetwork holds a class-wide lock while it records the Activity it was
 * given and registers for Application lifecycle callbacks. It then reads appKey and an optional
 * rewardAmount from custom data and starts both ad types with the third-party user id. Each ad
 * type has a screen slot (currentScreen, currentInterstitialScreen): cacheAd claims it for a
 * screen name when the SDK reports an ad ready, and showAd and checkAdAvailability only serve an
 * empty slot or the same screen. The SDK listeners report displayed, completed, rewarded and
 * closed events to AdManager with the last stored AdConfig, and they free the slot on close or
 * show failure. Resume and pause of the init Activity are forwarded to the SDK.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

/**
 * API 14 is the minimum because Application.ActivityLifecycleCallbacks was added in that level.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Keep public class SupersonicNetwork
    implements AdNetwork, Application.ActivityLifecycleCallbacks {


    /**
     * Class name of the Activity given to initNetwork; onActivityPaused matches paused activities
     * against it.
     */
    private  String activityClassName = null;

    private  Context context= null;
    private Supersonic supersonic;
    /**
     * Screen name that holds the rewarded video slot; an empty string means free. Starting it at
     * "" lets the length() checks run without a null check.
     */
    private String currentScreen;
    /**
     * Interstitial slot, following the same rules as currentScreen.
     */
    private String currentInterstitialScreen;
    /**
     * Last rewarded video config stored by cacheAd or showAd. The rewarded video listener reports
     * events with it and reads its isRewarded flag.
     */
    private AdConfig adConfig;
    /**
     * Last interstitial config stored by cacheAd or showAd; the interstitial listener reports with
     * it.
     */
    private AdConfig adConfigInterstitial;
    /**
     * Parsed from the "rewardAmount" custom data entry. It stays 0.0 when the entry is absent or
     * fails to parse on the first init, and it is returned by a video cacheAd success and by
     * getAdVC.
     */
    private double rewardAmount;
    private static final String     TAG = SupersonicNetwork.class.getName();
    private static final String APP_KEY = "appKey";
    /**
     * Set true after the SDK init calls return without throwing, and set again by
     * onRewardedVideoInitSuccess.
     */
    private boolean isInitialized;
    private AdNetworkInfo adNetworkInfo;

    public SupersonicNetwork() {
        this.currentScreen = "";
        this.currentInterstitialScreen = "";
        this.isInitialized = false;
    }

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

        // Locks on the class object, so init attempts from any instance run one at a time.
        synchronized (SupersonicNetwork.class){

            if(isInitialized){
                Log.d(TAG , " init network already initialized!!");
                return;
            }

            if(!(context instanceof Activity)){
                Log.e(TAG , " Init Configurations Error. Needs Activity context");
                return;
            }

            // Stored before the appKey check, so context and network info are kept even when init
            // returns for a missing key.
            this.context = context;
            this.adNetworkInfo = adNetworkInfo;

           // A missing SDK is only logged; init still proceeds, and anything the SDK calls below
           // throw is caught there.
           if(!sdkEnabled())
           {
               Log.e(TAG , " Init Configurations Error!");
           }

            activityClassName = ((Activity)context).getClass().getName();
            Activity launcherActivity = ((Activity) context);
            // Registered on the Application, once however often init is tried, so callbacks arrive
            // for every activity. The handlers filter by class name.
            launcherActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            launcherActivity.getApplication().registerActivityLifecycleCallbacks(this);

            String appKey = "";

            // Without appKey, init returns after the lifecycle callbacks are registered, leaving
            // isInitialized false and supersonic unset.
            if(adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_KEY)){
                appKey = adNetworkInfo.getCustomData().get(APP_KEY);
            }else {
                Log.e(TAG , " Init Configurations Error!");
                return;
            }

            // Example: "25" gives 25.0. A value of "abc" throws NumberFormatException, which is
            // logged, and rewardAmount keeps its earlier value.
            if (adNetworkInfo.getCustomData().containsKey("rewardAmount")) {
                try {
                    rewardAmount =
                            Double.parseDouble(adNetworkInfo.getCustomData().get("rewardAmount"));
                } catch (Throwable t) {
                    Log.e(TAG , "Could not parse amount",  t);
                }
            }

            // The same user id is passed to both the rewarded video and the interstitial init.
            String userId = AdManager.getInstance().getThirdPartyUserId();

            try{
                supersonic = SupersonicFactory.getInstance();
                supersonic.setRewardedVideoListener(mRewardedVideoListener);
                supersonic.initRewardedVideo((Activity) context, appKey,userId);
                supersonic.initInterstitial((Activity) context, appKey, userId);
                supersonic.setInterstitialListener(interstitialListener);
                isInitialized = true;
            }catch (Throwable t) {
                Log.e(TAG , " SDK Init Error!");
                // A failed attempt leaves isInitialized false so initNetwork can be tried again;
                // the lifecycle registration stays in place.
                isInitialized = false;
            }
        }
    }

    @Override public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> cachingCompletion) {

        Log.i(TAG , "Cache Ad Called");
        try{
            // Every format other than VIDEO takes the interstitial branch; supportsAdConfig is
            // what keeps banners and branding out.
            if(AdFormat.VIDEO == adConfig.adFormat){
                if(!adConfig.isRewarded){
                    Log.i(TAG , "Non rewarded video is requested !");
                    cachingCompletion.onFailure("Invalid Ad Config.");
                    return;
                }
                // Slot rule example: with currentScreen "" any screen may cache. With "Home", a
                // request for "home" matches because the compare ignores case, while "Level" fails
                // without asking the SDK.
                if((currentScreen.length() == 0) ||  (currentScreen
                        .equalsIgnoreCase(adConfig.screenName))) {
                    if(supersonic.isRewardedVideoAvailable()){
                        // Claims the slot and keeps the config, so later listener callbacks report
                        // against this request.
                        this.adConfig = adConfig;
                        currentScreen = adConfig.screenName;
                        cachingCompletion.onSuccess(rewardAmount);
                    }else{
                        cachingCompletion.onFailure("Ad Caching Failed !");
                    }
                }else {
                    cachingCompletion.onFailure("Ad Caching Failed !");
                }
            }
            else{
                if(adConfig.isRewarded){
                    Log.i(TAG , "Rewarded interstitial is requested !");
                    cachingCompletion.onFailure("Invalid Ad Config.");
                    return;
                }
                if((currentInterstitialScreen.length() == 0) ||  (currentInterstitialScreen
                        .equalsIgnoreCase(adConfig.screenName))) {
                    if(supersonic.isInterstitialReady()){
                        this.adConfigInterstitial = adConfig;
                        currentInterstitialScreen = adConfig.screenName;
                        // Interstitials always report a value of 0.0.
                        cachingCompletion.onSuccess(0.0);
                    }else{
                        cachingCompletion.onFailure("Ad Caching Failed !");
                    }
                }
                else {
                    cachingCompletion.onFailure("Ad Caching Failed !");
                }
            }
        }catch (Throwable t){
            // On an exception the slot for that format is released, so other screens can cache
            // again. Formats other than VIDEO and INTERSTITIAL leave both slots as they are.
            if(AdFormat.VIDEO == adConfig.adFormat){
                currentScreen = "";
            }else if(AdFormat.INTERSTITIAL == adConfig.adFormat){
                currentInterstitialScreen = "";
            }
            Log.e(TAG ,  t.getLocalizedMessage());
            cachingCompletion.onFailure("Ad Caching Failed");
        }

    }

    @Override public void showAd(AdConfig adConfig ,  Callbacks.WithOnlyFailure<String> playCallback) {

        Log.i(TAG , "Play Ad Called");

        if(AdFormat.VIDEO == adConfig.adFormat) {
            if(!adConfig.isRewarded){
                Log.i(TAG , "Non rewarded video is requested !");
                requestFailed("Invalid Ad Config !",playCallback);
                return;
            }
            // showAd never claims the slot, it only stores the config. Success is reported later
            // through the listener callbacks; playCallback is called only on failure.
            if ((currentScreen.length() == 0) || (currentScreen
                    .equalsIgnoreCase(adConfig.screenName))) {
                this.adConfig = adConfig;
                try {
                    if (supersonic.isRewardedVideoAvailable()) {
                        supersonic.showRewardedVideo();
                    } else {
                        Log.i(TAG ,  "Rewarded Ad is currently not available!!");
                        // Released when the SDK has nothing to show, so another screen can cache.
                        currentScreen = "";
                        requestFailed("Ad Not Available !", playCallback);
                    }
                } catch (Throwable t) {
                    currentScreen = "";
                    requestFailed("Ad Not Available !" ,  playCallback);
                }
            } else {
                // The slot belongs to another screen, so the request fails and the slot is left as
                // it is.
                requestFailed("Ad Not Available !" ,  playCallback);
            }
        }else{
            if(adConfig.isRewarded){
                Log.i(TAG , "Rewarded interstitial is requested !");
                requestFailed("Invalid Ad Config !",playCallback);
                return;
            }
            if ((currentInterstitialScreen.length() == 0) || (currentInterstitialScreen
                    .equalsIgnoreCase(adConfig.screenName))) {
                this.adConfigInterstitial = adConfig;
                try {
                    if (supersonic.isInterstitialReady()) {
                        supersonic.showInterstitial();
                    } else {
                        Log.i(TAG ,  " Ad is currently not available!!");
                        currentInterstitialScreen = "";
                        requestFailed("Ad Not Available !", playCallback);
                    }
                } catch (Throwable t) {
                    currentInterstitialScreen = "";
                    requestFailed("Ad Not Available !" ,  playCallback);
                }
            } else {
                requestFailed("Ad Not Available !" ,  playCallback);
            }
        }

    }

    @Override public void adClosed(AdConfig adConfig) {

    }

    /**
     * Every show failure reaches the caller's callback through this method.
     */
    private void requestFailed(String reason ,  Callbacks.WithOnlyFailure<String> playCallback) {
        playCallback.onFailure(reason);
    }


    /**
     * Applies the same slot rule as cacheAd but never changes a slot. An exception or mismatch
     * falls through to the single onFailure at the end, and success passes a null campaign.
     */
    @Override public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign,String> availability) {

        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (currentScreen.length() == 0) {
                    if (supersonic.isRewardedVideoAvailable()) {
                        availability.onSuccess(null);
                        return;
                    }
                } else {
                    if (currentScreen.equalsIgnoreCase((adConfig.screenName)) && (supersonic
                            .isRewardedVideoAvailable())) {

                        availability.onSuccess(null);
                        return;
                    }
                }
            } else {
                if (currentInterstitialScreen.length() == 0) {
                    if (supersonic.isInterstitialReady()) {
                        availability.onSuccess(null);
                        return;
                    }
                } else {
                    if (currentInterstitialScreen.equalsIgnoreCase((adConfig.screenName)) && (supersonic
                            .isInterstitialReady())) {
                        availability.onSuccess(null);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG , "Failed to find availability",t);
        }
        availability.onFailure("Ad not available");
    }

    @Override public void loadBannerAd(AdConfig adConfig, BannerUnit banner, Callbacks.WithSuccessAndFailure<AdCampaign, String> loadCompletion) {
        loadCompletion.onFailure("Invalid Network !");
    }

    @Override public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * cacheAd answers at once from the SDK's readiness checks, so no pending request exists to
     * stop here.
     */
    @Override public void notifyCachingTimeout(AdConfig adConfig) {

    }

    @Override public double getAdVC(AdConfig adConfig) {
        // Example: a rewarded config with rewardAmount 25.0 returns 25.0; any non-rewarded config
        // returns 0.0.
        return adConfig.isRewarded ? rewardAmount : 0.0 ;
    }

    /**
     * Example: branding, banner, a rewarded interstitial and a non-rewarded video give false. A
     * non-rewarded interstitial, a rewarded video, and any format not named here give true.
     */
    @Override public boolean supportsAdConfig(AdConfig adConfig) {

        if(AdFormat.BRANDING == adConfig.adFormat){
                return  false;
        }
        if(AdFormat.INTERSTITIAL == adConfig.adFormat){
            if(adConfig.isRewarded){
                return  false;
            }
        }else if(AdFormat.VIDEO == adConfig.adFormat){
            if(!adConfig.isRewarded) return  false;
        }
        else if(AdFormat.BANNER == adConfig.adFormat){
            return false;
        }
        return true;
    }

    @Override public boolean isInitialised() {
        return isInitialized;
    }

    @Override public boolean isTellalinNetwork() {
        return false;
    }

    @Override public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cachedAd) {
        return true;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override public void onActivityStarted(Activity activity) {

    }

    /**
     * The context's class name equals activityClassName, since both come from the Activity given
     * to init. The SDK is resumed with that stored context, not the callback's activity.
     */
    @Override public void onActivityResumed(Activity activity) {
        try {
            if(activity.getClass().getName()
                    .equals(context.getClass().getName())){
                Log.d(TAG , "Resumed Supersonic");
                supersonic.onResume((Activity)context);
            }
        } catch (Throwable t) {
            Log.e(TAG , t.getMessage(), t);
        }
    }

    /**
     * Any exception, such as supersonic still being null after an init that stopped at the appKey
     * check, is logged rather than thrown into the lifecycle dispatch.
     */
    @Override public void onActivityPaused(Activity activity) {
        try {
            if(activity.getClass().getName()
                    .equals(activityClassName)){
                Log.d(TAG , "Paused Supersonic");
                supersonic.onPause(activity);
            }
        } catch (Throwable t) {
            Log.e(TAG , t.getMessage(), t);
        }
    }

    @Override public void onActivityStopped(Activity activity) {

    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Created with the instance and handed to the SDK in initNetwork; it reads and clears the
     * outer class's rewarded video state.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoInitSuccess() {
            Log.d(TAG, "onRewardedVideoInitSuccess");
            // Confirms the flag already set when the init calls returned.
            isInitialized = true;
        }

        @Override
        public void onRewardedVideoInitFail(SupersonicError error) {
            Log.d(TAG, "onRewardedVideoInitFail : " + error.toString());
            final int errorCode = error.getErrorCode();
            error.getErrorMessage();
            // Code 510 gets one extra log line; no init failure is reported further or changes
            // isInitialized.
            if (errorCode == 510) {
                Log.d(TAG, "Supersonic Error code : " + errorCode);
            }
        }

        /**
         * Invoked when the RewardedVideo ad view is about to be closed.
         * Your activity will now regain its focus.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            Log.d(TAG, "onRewardedVideoAdClosed");
            // Reports the close with the last stored config, then frees the slot so any screen can
            // cache next.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }

        @Override
        public void onVideoAvailabilityChanged(boolean available) {
            // DO NOTHING
        }

        @Override
        public void onVideoStart() {
            Log.d(TAG, "onVideoStart");

        }

        @Override
        public void onVideoEnd() {
            Log.d(TAG, "onVideoEnd");
            // An ended video is reported as completed; onRewardedVideoAdClosed reports closed and,
            // with show failure, frees the slot.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.d(TAG, "onRewardedVideoAdOpened");
            // Reported as displayed using the config stored by the last cacheAd or showAd.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        public void onRewardedVideoAdRewarded(Placement placement) {
            // A reward is reported only for rewarded configs. The amount comes from the SDK
            // placement, because the local rewardAmount hides the field parsed from custom data.
            if (adConfig.isRewarded) {
                String rewardName = placement.getRewardName();
                int rewardAmount = placement.getRewardAmount();
                Log.d(TAG, "onRewardedVideoAdRewarded: rewardName=" + rewardName + ", rewardAmount="
                        + rewardAmount);
                AdManager.getInstance().adGratified(adConfig, rewardAmount, adNetworkInfo);
            }
        }

        public void onRewardedVideoShowFail(SupersonicError error) {

            Log.e(TAG, error.getErrorMessage());
            // A show failure is handled like a close: AdManager is told the ad closed and the slot
            // is freed.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }
    };

    /**
     * Only close, show success and show failure reach AdManager; the init, ready, load-failed,
     * open and click events are at most logged.
     */
    private InterstitialListener interstitialListener = new InterstitialListener() {

        @Override
        public void onInterstitialInitSuccess() {
        }

        @Override
        public void onInterstitialInitFailed(SupersonicError error) {
            Log.d(TAG, "onInterstitialInitFail");
            final int errorCode = error.getErrorCode();
            error.getErrorMessage();
            if (errorCode == 510) {
                Log.d(TAG, "Supersonic Error code : " + errorCode);
            }
        }

        @Override
        public void onInterstitialReady() {
        }


        /**
         * Invoked when InterstitialAd fails to load. App can use SupersonicError to do specific
         * error handling
         */
        @Override
        public void onInterstitialLoadFailed(SupersonicError error) {
        }



        @Override
        public void onInterstitialOpen() {}

        /**
         * Invoked when the interstitial ad closed and the user goes back to the application screen.
         */
        @Override
        public void onInterstitialClose() {
            Log.d(TAG, "onInterstitialAdClosed");
            // Uses the interstitial config, kept apart from the rewarded video config so the two
            // ad types don't mix up their reports.
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        /**
         * Invoked when ad has successfully shown
         */
        @Override
        public void onInterstitialShowSuccess() {
            Log.d(TAG, "onInterstitialShowSuccess");
            AdManager.getInstance().adDisplayed(adConfigInterstitial, adNetworkInfo);

        }

        /**
         * Invoked when ad has failed to shown
         */
        public void onInterstitialShowFailed(SupersonicError error) {
            Log.d(TAG, "onInterstitialShowFail");
            // Treated like a close: AdManager is told the ad closed and the interstitial slot is
            // freed.
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        @Override
        public void onInterstitialClick() {
            Log.d(TAG, "onInterstitialAdClicked");
        }

    };

    /**
     * Returns false if any of the three classes fails to load; initNetwork only logs that result.
     */
    private boolean sdkEnabled() {

        try {
            Class.forName ("com.supersonic.mediationsdk.sdk.Supersonic");
            Class.forName ("com.supersonic.mediationsdk.model.Placement");
            Class.forName ("com.supersonic.mediationsdk.logger.SupersonicError");
            return true;
        } catch (Throwable ignore) {}
        Log.e(TAG ,  "Supersonic SDK not found");
        return false;
    }
}
