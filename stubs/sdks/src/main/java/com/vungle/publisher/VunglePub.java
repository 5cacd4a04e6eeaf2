/*
 * Stand-in for the Vungle SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Initialised with an app id, an ad becomes playable on its own, and again after each play.
 */
public class VunglePub {

    private static final VunglePub instance = new VunglePub();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();

    public static VunglePub getInstance() {
        return instance;
    }

    public boolean init(Context context, String appId) {
        if (!appId.trim().isEmpty()) {
            main.post(() -> playable(true));
        }
        return true;
    }

    private void playable(boolean playable) {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onAdPlayableChanged(playable);
        }
    }

    public void addEventListeners(EventListener... eventListeners) {
        for (EventListener listener : eventListeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    public void removeEventListeners(EventListener... eventListeners) {
        listeners.removeAll(Arrays.asList(eventListeners));
    }

    /**
     * This shows nothing: every listener gets a completed 15-second view, where Vungle views may
     * be skipped or fail.
     */
    public void playAd(AdConfig config) {
        main.post(() -> {
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onAdStart();
                listener.onVideoView(true, 15000, 15000);
                listener.onAdEnd(true, false);
            }
            playable(true);
        });
    }

    /**
     * This is empty here, while Vungle acts on activity resume and pause.
     */
    public void onResume() {
    }

    public void onPause() {
    }
}
