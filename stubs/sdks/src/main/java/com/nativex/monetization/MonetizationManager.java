/*
 * Stand-in for the NativeX SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement gets no ad.
 */
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A session is created for an app id; a fetched ad per placement is shown once (displayed, the
 * reward redeemed, converted, dismissed).
 */
public class MonetizationManager {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> ready = new HashSet<>();
    private static RewardListener rewardListener;

    /**
     * Ignored in this stub, unlike the NativeX SDK, which turns its logging on or off.
     */
    public static void enableLogging(boolean enable) {
    }

    public static void createSession(Context context, final String appId, final SessionListener listener) {
        main.post(() -> listener.createSessionCompleted(!appId.trim().isEmpty(), false,
                appId.trim().isEmpty() ? "no app id" : null));
    }

    /**
     * A fixed string here, not the NativeX SDK's version number.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static boolean isAdReady(String placement) {
        return ready.contains(placement);
    }

    public static void fetchAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        main.post(() -> {
            if (placement.trim().isEmpty()) {
                listener.onEvent(AdEvent.NO_AD, new AdInfo(), "no fill");
            } else {
                listener.onEvent(ready.add(placement) ? AdEvent.FETCHED : AdEvent.ALREADY_FETCHED, new AdInfo(), "");
            }
        });
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void showReadyAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        ready.remove(placement);
        main.post(() -> {
            listener.onEvent(AdEvent.DISPLAYED, new AdInfo(), "");
            if (rewardListener != null) {
                // A reward of 10 is always paid here, not the amount the NativeX SDK sends for the
                // ad.
                rewardListener.onRedeem(new RedeemRewardData(Collections.singletonList(new Reward(10))));
            }
            listener.onEvent(AdEvent.AD_CONVERTED, new AdInfo(), "");
            listener.onEvent(AdEvent.DISMISSED, new AdInfo(), "");
        });
    }
}
