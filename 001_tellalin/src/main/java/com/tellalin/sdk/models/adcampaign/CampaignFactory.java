/*
 * Picks the AdCampaign subclass for a campaign type number and passes the number on to its
 * constructor.
 */
package com.tellalin.sdk.models.adcampaign;

public final class CampaignFactory {

    /**
     * 0: a VAST campaign, 1: a VPAID one, 2: a JSON one.
     */
    public static AdCampaign create(int type) {
        switch (type) {
            case 0:
                return new ResponseAdCampaign(type);
            case 1:
                return new StubAdCampaign(type);
            // Every other type, not just 2, gets a DefaultAdCampaign.
            default:
                return new DefaultAdCampaign(type);
        }
    }
}
