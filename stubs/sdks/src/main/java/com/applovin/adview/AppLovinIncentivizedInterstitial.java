/*
 * Stand-in for the AppLovin SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Collections;

/**
 * A rewarded video: preloaded, it can be shown once (began, reward verified, ended fully watched, hidden).
 */
public class AppLovinIncentivizedInterstitial {

    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    /**
     * Always fills in this stub, so failedToReceiveAd is never called, unlike AppLovin, which
     * reports it when no ad is available.
     */
    public void preload(final AppLovinAdLoadListener listener) {
        main.post(() -> {
            ad = new AppLovinAd();
            listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * The activity and click listener are never used here, so adClicked is never called.
     */
    public void show(Activity activity, final AppLovinAdRewardListener reward, final AppLovinAdVideoPlaybackListener playback,
                     final AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        final AppLovinAd shown = ad;
        ad = null;
        main.post(() -> {
            display.adDisplayed(shown);
            playback.videoPlaybackBegan(shown);
            reward.userRewardVerified(shown, Collections.singletonMap("amount", "10"));
            playback.videoPlaybackEnded(shown, 100, true);
            display.adHidden(shown);
        });
    }
}
