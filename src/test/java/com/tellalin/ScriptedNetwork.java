/*
 * Implements AdNetwork with behaviour driven by the "cache" entry in its server-given custom data.
 * With "fill" it answers cache and banner requests at once; with any other value it never answers.
 * Showing an ad reports displayed and then closed twice to AdManager. Every timeout the SDK
 * reports to the adapter is recorded, as network name and screen, in the static timedOut list.
 */
package com.tellalin;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.ArrayList;
import java.util.List;

/**
 * A test adapter that does what its custom data says: "cache" is "silent" (never answers) or
 * "fill", for ads and banners alike; a shown ad is closed twice, as some networks do.
 */
public class ScriptedNetwork implements AdNetwork {

    /**
     * Shared by all instances and across tests, so a test must clear it before relying on its
     * contents.
     */
    public static final List<String> timedOut = new ArrayList<>();

    private AdNetworkInfo info;

    /**
     * info is set only here, so isInitialised stays false and the custom data is unreadable until
     * the SDK calls initNetwork.
     */
    @Override public void initNetwork(Context context, AdNetworkInfo info) { this.info = info; }
    @Override public AdNetworkInfo getAdNetworkInfo() { return info; }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // For any value other than "fill", neither callback is called, so only the SDK's own
        // timeout can end the request.
        if ("fill".equals(info.getCustomData().get("cache"))) {
            callbacks.onSuccess(7.0);
        }
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        // The duplicate adClosed reaches AdManager directly, which leaves the SDK to keep it from
        // the delegate.
        AdManager.getInstance().adDisplayed(config, info);
        AdManager.getInstance().adClosed(config, info);
        AdManager.getInstance().adClosed(config, info);
    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Availability always succeeds, with a null campaign.
        callbacks.onSuccess(null);
    }

    /**
     * Each entry is recorded as the network's name and the screen, such as "Silent bonus".
     */
    @Override public void notifyCachingTimeout(AdConfig config) { timedOut.add(info.getName() + " " + config.screenName); }
    @Override public void adClosed(AdConfig config) { }
    @Override
    public void loadBannerAd(AdConfig config, BannerUnit unit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        if ("fill".equals(info.getCustomData().get("cache"))) {
            callbacks.onSuccess(null);
        }
    }

    @Override public void destroyBannerAd(AdConfig config) { }
    /**
     * The reward is a fixed 7, matching the credit reported on a successful cache.
     */
    @Override public double getAdVC(AdConfig config) { return 7; }
    /**
     * This adapter accepts every config and every campaign.
     */
    @Override public boolean supportsAdConfig(AdConfig config) { return true; }
    @Override public boolean isInitialised() { return info != null; }
    @Override public boolean isTellalinNetwork() { return false; }
    @Override public boolean verifyCampaignForAdConfig(AdConfig config, boolean verifyCached) { return true; }
}
