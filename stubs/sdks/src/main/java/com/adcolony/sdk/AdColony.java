/*
 * Stand-in for the AdColony SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; a zone that was not configured gets
 * no fill.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {

    /** what each rewarded view of the stand-in's zones grants */
    static final int REWARD_AMOUNT = 10;

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    static AdColonyRewardListener rewardListener;

    private static final Set<String> zones = new HashSet<>();

    /**
     * Only records the zone ids and always returns true, unlike AdColony, which uses the app id
     * and can fail to configure.
     */
    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    /**
     * Returns a fixed string in this stub, unlike AdColony, which returns its version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return requestInterstitial(zoneId, listener, new AdColonyAdOptions());
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener,
                                              AdColonyAdOptions options) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!zones.contains(zoneId)) {
                    listener.onRequestNotFilled(new AdColonyZone());
                } else {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                }
            }
        });
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean removeRewardListener() {
        rewardListener = null;
        return true;
    }
}
