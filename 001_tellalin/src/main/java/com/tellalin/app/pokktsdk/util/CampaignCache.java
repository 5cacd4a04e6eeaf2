/*
 * Keeps one static, process-wide map from ad config to campaign; every method is synchronized on
 * the class, so threads may call them together. Lookups rely on AdConfig's equals and hashCode,
 * and caching again for a config already held replaces its campaign.
 */
package com.tellalin.app.pokktsdk.util;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The campaigns the SDK holds, by the config each was fetched for: one offer cached for two configs
 * (rewarded and not) is kept twice, each with its own values.
 */
public final class CampaignCache {

    private static final Map<AdConfig, AdCampaign> campaigns = new HashMap<>();

    public static synchronized void cache(AdConfig config, AdCampaign campaign) {
        campaigns.put(config, campaign);
    }

    public static synchronized AdCampaign get(AdConfig config) {
        return campaigns.get(config);
    }

    public static synchronized void remove(AdConfig config) {
        campaigns.remove(config);
    }

    /**
     * The offer leaves every config that holds it.
     */
    public static synchronized void remove(String offerId) {
        // Removing through the iterator lets entries go while the values are walked, where
        // removing from the map directly would throw ConcurrentModificationException.
        for (Iterator<AdCampaign> held = campaigns.values().iterator(); held.hasNext(); ) {
            if (offerId.equals(held.next().getOfferId())) {
                held.remove();
            }
        }
    }
}
