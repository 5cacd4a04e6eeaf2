/*
 * Contract every ad adapter implements. initNetwork comes first, with the context and the server's
 * entry for the network. cacheAd then fetches and stores an ad and answers with its reward value.
 * checkAdAvailability and verifyCampaignForAdConfig test what was stored, showAd displays it and
 * adClosed lets it go. Banners use loadBannerAd and destroyBannerAd instead.
 */
package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * An adapter AdManager caches, shows and loads ads through. AdManager creates each by the class name
 * the server lists.
 */
public interface AdNetwork {

    void initNetwork(Context context, AdNetworkInfo info);

    AdNetworkInfo getAdNetworkInfo();

    void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks);

    void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback);

    void adClosed(AdConfig config);

    void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks);

    void loadBannerAd(AdConfig config, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks);

    void destroyBannerAd(AdConfig config);

    /**
     * AdManager gave up waiting for the cacheAd of this config.
     */
    void notifyCachingTimeout(AdConfig config);

    double getAdVC(AdConfig config);

    boolean supportsAdConfig(AdConfig config);

    boolean isInitialised();

    /**
     * True only for the adapter that serves Tellalin's own campaigns.
     */
    boolean isTellalinNetwork();

    /**
     * In the adapter shown, verifyCached also requires the ad's media to be on disk.
     */
    boolean verifyCampaignForAdConfig(AdConfig config, boolean verifyCached);

    /**
     * Does nothing unless an adapter overrides it.
     */
    default void handleBackpress() {
    }
}
