/*
 * Stand-in for the StartApp SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; before init with an app id there is no fill.
 */
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {

    /** the app id init was given; loads fill only with one */
    static String appId;

    /**
     * returnAds is ignored in this stub, unlike StartApp, where it turns return ads on or off.
     */
    public static void init(Activity activity, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
    }
}
