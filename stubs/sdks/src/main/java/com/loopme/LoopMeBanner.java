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
 * A banner of an app key, shown in the view bound to it.
 */
public class LoopMeBanner {

    public interface Listener {

        void onLoopMeBannerLoadSuccess(LoopMeBanner banner);

        void onLoopMeBannerLoadFail(LoopMeBanner banner, LoopMeError error);

        void onLoopMeBannerShow(LoopMeBanner banner);

        void onLoopMeBannerHide(LoopMeBanner banner);

        void onLoopMeBannerClicked(LoopMeBanner banner);

        void onLoopMeBannerLeaveApp(LoopMeBanner banner);

        void onLoopMeBannerVideoDidReachEnd(LoopMeBanner banner);

        void onLoopMeBannerExpired(LoopMeBanner banner);
    }

    private final String appKey;
    private Listener listener;
    private LoopMeBannerView view;

    private LoopMeBanner(String appKey) {
        this.appKey = appKey;
    }

    public static LoopMeBanner getInstance(String appKey, Context context) {
        return new LoopMeBanner(appKey);
    }

    public boolean isViewBinded() {
        return view != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void bindView(LoopMeBannerView view) {
        this.view = view;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.trim().isEmpty()) {
                listener.onLoopMeBannerLoadFail(this, new LoopMeError("No fill"));
            } else {
                listener.onLoopMeBannerLoadSuccess(this);
            }
        });
    }

    public void show() {
        // Nothing is drawn into the bound view; the listener hears of the show at once, on the
        // caller's thread, even before a load or without a view.
        listener.onLoopMeBannerShow(this);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        view = null;
    }
}
