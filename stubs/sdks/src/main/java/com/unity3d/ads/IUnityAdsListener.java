/*
 * Stand-in for the Unity Ads SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Shows are answered later on the main looper; an empty placement id is never ready.
 */
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);
}
