package com.tellalin.app.pokktsdk.util;

import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

/**
 * The campaigns the SDK holds, by offer id.
 */
public final class CampaignCache {

    private static final Map<String, AdCampaign> campaigns = new HashMap<>();

    public static synchronized void cache(AdCampaign campaign) {
        campaigns.put(campaign.getOfferId(), campaign);
    }

    public static synchronized AdCampaign get(String offerId) {
        return campaigns.get(offerId);
    }

    public static synchronized void remove(String offerId) {
        campaigns.remove(offerId);
    }
}
