/*
 * Adapts the StartApp SDK to the AdNetwork interface. initNetwork needs an Activity context and a
 * loadable SDK class. It reads the app id from the network info's custom data, starts the SDK with
 * its splash disabled, and builds one interstitial manager and one video manager. cacheAd, showAd,
 * checkAdAvailability and notifyCachingTimeout pick one of those two managers by ad format, so
 * they depend on an earlier successful initNetwork. Other formats and all banner requests fail
 * through their callbacks. handleBackpress forwards to StartAppAd with the context stored during
 * init.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.StartApp.StartAppInterstitialManager;
import com.tellalin.thirdparty.StartApp.StartAppVideoManager;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

@Keep public class StartAppNetwork implements   AdNetwork{

    /**
     * Key in the network's custom data map whose value is passed to StartAppSDK.init as the app
     * id.
     */
    private static  final String     APP_ID  = "appId";
    private static  final  String      TAG  = StartAppNetwork.class.getName();
    /**
     * Becomes true only after the SDK init and both managers succeed; a failed or rejected attempt
     * leaves it false so a later call can try again.
     */
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    private StartAppInterstitialManager interstitialManager;
    private StartAppVideoManager videoManager;
    private Context context;

    public StartAppNetwork() {
    }

    @Override public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

        // Stored before any check, so getAdNetworkInfo returns the passed info even when init
        // returns early.
        this.adNetworkInfo = adNetworkInfo;

        // The lock is the class object, so initNetwork calls on every instance run one at a time.
        synchronized (StartAppNetwork.class) {
            if(isInitialized) {
                Log.d(TAG ,  "Already initialized !");
                return;
            }

            // The context is cast to Activity for StartAppSDK.init below, so anything else is
            // rejected before that cast.
            if(!(context instanceof Activity)){
                Log.e(TAG ,  "Init Configurations Error. Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                Log.e(TAG ,  " Init Configurations Error!");
                return;
            }

            // Kept for handleBackpress; it stays null until an init call gets past the checks
            // above.
            this.context = context;

            // Catching Throwable means any SDK or linkage error is only logged, and isInitialized
            // stays false.
            try {
                if (extrasAreValid(adNetworkInfo)) {
                    this.adNetworkInfo  = adNetworkInfo;
                    String appId = adNetworkInfo.getCustomData().get(APP_ID);
                    StartAppSDK.init(((Activity) context),appId, false);
                    StartAppAd.disableSplash();
                    interstitialManager = new StartAppInterstitialManager(this.adNetworkInfo , context);
                    videoManager = new StartAppVideoManager(this.adNetworkInfo , context);
                    isInitialized = true;
                } else {
                    Log.e(TAG ,  " Init Configurations Error");
                }

            } catch (Throwable t) {
                Log.e(TAG ,  " Init Configurations Error or SDK Error !");
            }
        }
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_ID) ;
    }

    @Override public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo ;
    }

    /**
     * Only interstitial and video formats reach a manager; both managers are null until
     * initNetwork succeeds.
     */
    @Override public void cacheAd(AdConfig adConfig,  Callbacks.WithSuccessAndFailure<Double,String> cachingCompletion) {
        Log.i(TAG,  "Cache Ad called !");
        if(AdFormat.INTERSTITIAL == adConfig.adFormat){
            interstitialManager.fetchAd(adConfig,  cachingCompletion);

        }
        else if( AdFormat.VIDEO == adConfig.adFormat){
            videoManager.fetchAd(adConfig,  cachingCompletion);
        }
        else{
            cachingCompletion.onFailure("Invalid Ad Format. Ad Not Available.");
        }

    }

    @Override public void showAd(AdConfig adConfig ,  Callbacks.WithOnlyFailure<String> playCallback) {
            Log.i(TAG, "Play Ad Called");
        if(AdFormat.INTERSTITIAL == adConfig.adFormat){
            interstitialManager.showAd(adConfig , playCallback);
        }
        else if(AdFormat.VIDEO == adConfig.adFormat){
            videoManager.showAd(adConfig , playCallback);
        }else{
            playCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override public void adClosed(AdConfig adConfig) {

    }

    @Override public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> adAvailability) {
        if(AdFormat.INTERSTITIAL == adConfig.adFormat){
            if(interstitialManager.isInterstitialAvailable(adConfig)){
                // Availability is signalled with a null campaign, because this network supplies no
                // AdCampaign object.
                adAvailability.onSuccess(null);
            }else{
                adAvailability.onFailure("No Ad Available.");
            }
        }else if(AdFormat.VIDEO == adConfig.adFormat){
            if(videoManager.isVideoAvailable(adConfig)){
                adAvailability.onSuccess(null);
            }else{
                adAvailability.onFailure("No Ad Available.");
            }
        }else {
            adAvailability.onFailure("Invalid Ad Format."  );
        }
    }

    @Override public void loadBannerAd(AdConfig adConfig, BannerUnit banner, Callbacks.WithSuccessAndFailure<AdCampaign, String> loadCompletion) {
        loadCompletion.onFailure("Invalid ad format");
    }

    @Override public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Other formats are ignored; there is no failure path here.
     */
    @Override public void notifyCachingTimeout(AdConfig adConfig) {
        if(AdFormat.INTERSTITIAL == adConfig.adFormat){
            interstitialManager.notifyCachingTimeout();
        }
        if(AdFormat.VIDEO == adConfig.adFormat){
            videoManager.notifyCachingTimeout();
        }
    }

    /**
     * Returns 0.0 for every config.
     */
    @Override public double getAdVC(AdConfig adConfig) {
        return 0.0;
    }

    /**
     * Example: a non-rewarded interstitial gives true, a rewarded interstitial false, any video
     * (rewarded or not) true, and banners and all other formats false.
     */
    @Override public boolean supportsAdConfig(AdConfig adConfig) {

       if(AdFormat.INTERSTITIAL == adConfig.adFormat){
            if(!adConfig.isRewarded){
                return  true;
            }else{
                return  false;
            }
        }else{
           if(AdFormat.VIDEO == adConfig.adFormat){
               return  true;
           }else if(AdFormat.BANNER == adConfig.adFormat){
               return false;
           }
       }
        return false;
    }

    @Override public boolean isInitialised() {
        return isInitialized;
    }

    @Override public boolean isTellalinNetwork() {
        return  false;
    }

    /**
     * Accepts every campaign, whether cached or not.
     */
    @Override public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cachedAd) {
        return true;
    }

    /**
     * Loading the class by name checks whether the SDK is on the classpath; Throwable covers both
     * ClassNotFoundException and linkage errors.
     */
    private boolean sdkEnabled() {

        try {
            Class.forName ("com.startapp.android.publish.adsCommon.StartAppSDK");
            return true;
        } catch (Throwable ignore) {}
        Log.e(TAG ,  "SDK not found");
        return false;
    }

    @Override
    public void handleBackpress()
    {
        Log.i(TAG, "Handle back press");
        // Uses the context saved by initNetwork.
        StartAppAd.onBackPressed(context);
    }

}
