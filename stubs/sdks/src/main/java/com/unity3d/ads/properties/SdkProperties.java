/*
 * Stand-in for the Unity Ads SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Shows are answered later on the main looper; an empty placement id is never ready.
 */
package com.unity3d.ads.properties;

import com.unity3d.ads.UnityAds;

public class SdkProperties {

    public static boolean isInitialized() {
        return UnityAds.isInitialized();
    }
}
