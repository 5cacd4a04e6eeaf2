/*
 * Stand-in for the Tapjoy SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement name has no content.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Connects with an SDK key; keeps the user's currency balance, which each rewarded view raises.
 */
public class Tapjoy {

    static final Handler main = new Handler(Looper.getMainLooper());
    static TJEarnedCurrencyListener earnedCurrencyListener;
    static TJVideoListener videoListener;
    static int balance;
    private static boolean connected;

    /**
     * This does nothing here, unlike Tapjoy, which turns on debug logging.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

    /**
     * This makes no network call: any key that is not blank counts as connected.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                                  final TJConnectListener listener) {
        connected = !sdkKey.trim().isEmpty();
        main.post(() -> {
            if (connected) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
        return connected;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    /**
     * This reports the local balance as "coins" and does not ask a server.
     */
    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        main.post(() -> listener.onGetCurrencyBalanceResponse("coins", balance));
    }
}
