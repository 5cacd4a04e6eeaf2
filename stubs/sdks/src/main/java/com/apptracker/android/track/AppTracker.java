/*
 * Stand-in for the Leadbolt (AppTracker) SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; a session without an API key gets no fill.
 */
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Caches a module per placement for a session with an API key; a cached module is shown once
 * (loaded, media finished, closed), and with auto cache it is ready again after its close.
 */
public class AppTracker {

    public static final boolean ENABLE_AUTO_CACHE = true;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> cached = new HashSet<>();
    private static String apiKey = "";
    private static boolean autoCache;
    private static AppModuleListener listener;

    public static void startSession(Context context, String key, boolean autoCache) {
        apiKey = key;
        AppTracker.autoCache = autoCache;
    }

    public static void setModuleListener(AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static boolean isAdReady(String placement) {
        return cached.contains(placement);
    }

    public static void loadModuleToCache(Context context, final String placement) {
        main.post(() -> {
            if (apiKey.trim().isEmpty()) {
                listener.onModuleFailed(placement, "no fill", true);
            } else {
                cached.add(placement);
                listener.onModuleCached(placement);
            }
        });
    }

    public static void loadModule(Context context, final String placement) {
        cached.remove(placement);
        main.post(() -> {
            listener.onModuleLoaded(placement);
            listener.onMediaFinished(true);
            listener.onModuleClosed(placement);
            if (autoCache && !apiKey.trim().isEmpty()) {
                cached.add(placement);
            }
        });
    }
}
