/*
 * Starts a background task that sends a campaign's tag info, using the application context held by
 * the AdManager singleton.
 */
package com.tellalin.sdk.utils;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.models.adcampaign.ResponseAdCampaign;
import com.tellalin.sdk.net.SendNielsenTagTask;

public final class AnalyticsReporter {

    /**
     * Sends the campaign's Nielsen tag, when it carries one.
     */
    public static void report(ResponseAdCampaign campaign) {
        // A null campaign throws NullPointerException here, before any task is made.
        if (campaign.getNielsenInfo() != null) {
            new SendNielsenTagTask(AdManager.getInstance().getApplicationContext(), campaign.getNielsenInfo()).execute();
        }
    }
}
