/*
 * Stand-in for the LoopMe SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; an empty app key gets no fill.
 */
package com.loopme;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopme.common.LoopMeError;

/**
 * A full-screen ad of an app key: loaded, it can be shown once (shown, video reached its end, hidden).
 */
public class LoopMeInterstitial {

    public interface Listener {

        void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialLoadFail(LoopMeInterstitial interstitial, LoopMeError error);

        void onLoopMeInterstitialShow(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialHide(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialClicked(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialLeaveApp(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialExpired(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial interstitial);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String appKey;
    private Listener listener;
    private boolean ready;

    private LoopMeInterstitial(String appKey) {
        this.appKey = appKey;
    }

    public static LoopMeInterstitial getInstance(String appKey, Context context) {
        return new LoopMeInterstitial(appKey);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            if (appKey == null || appKey.trim().isEmpty()) {
                listener.onLoopMeInterstitialLoadFail(this, new LoopMeError("No fill"));
            } else {
                ready = true;
                listener.onLoopMeInterstitialLoadSuccess(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub puts nothing on screen and only reports shown, video end and hidden, whereas the
     * LoopMe SDK displays the ad full screen.
     */
    public void show() {
        ready = false;
        main.post(() -> {
            listener.onLoopMeInterstitialShow(this);
            listener.onLoopMeInterstitialVideoDidReachEnd(this);
            listener.onLoopMeInterstitialHide(this);
        });
    }

    public void destroy() {
        ready = false;
    }
}
