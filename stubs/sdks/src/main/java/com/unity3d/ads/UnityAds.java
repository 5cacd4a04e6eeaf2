/*
 * Stand-in for the Unity Ads SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Shows are answered later on the main looper; an empty placement id is never ready.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Initialised with a game id, every placement is ready; a placement shown plays to the end.
 */
public class UnityAds {

    /**
     * This enum is empty here, while the Unity Ads enum has error values.
     */
    public enum UnityAdsError {
    }

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    private static boolean initialized;
    private static IUnityAdsListener listener;

    public static String getVersion() {
        return "stand-in";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Unlike Unity Ads, this never calls onUnityAdsReady.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityListener, boolean testMode) {
        listener = unityListener;
        initialized = !gameId.trim().isEmpty();
    }

    public static void setListener(IUnityAdsListener unityListener) {
        listener = unityListener;
    }

    public static boolean isReady(String placementId) {
        return initialized && !placementId.trim().isEmpty();
    }

    /**
     * This always finishes COMPLETED, never SKIPPED or ERROR.
     */
    public static void show(Activity activity, final String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
