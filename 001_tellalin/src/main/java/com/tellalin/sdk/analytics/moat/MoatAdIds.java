/*
 * Replaces placeholder values in a campaign's Moat identifiers with values known at run time.
 * applyMoatAdIds acts only when the response's analytics field is exactly "MOATANALYTICS" and its
 * analytics data is non-empty. It parses that data with CampaignParser.parseMoatData, passes each
 * value through resolveMoatValue and stores the map on the campaign. An empty map is never stored.
 */
package com.tellalin.sdk.analytics.moat;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.AppInfo;
import com.tellalin.sdk.models.adcampaign.ResponseAdCampaign;
import com.tellalin.sdk.parser.CampaignParser;

import java.util.Map;
import java.util.Set;

public class MoatAdIds {


    /**
     * Reads getResponse() first, so the campaign must already hold its AdResponse; buildCampaign
     * sets it before calling here.
     */
    public static void applyMoatAdIds(ResponseAdCampaign responseAdCampaign, String placementId,Context context) {
        if("MOATANALYTICS".equals(responseAdCampaign.getResponse().getAnalytics())) {
            String analyticsData = responseAdCampaign.getResponse().getAnalyticsData();
            if(StringUtils.isNotEmpty(analyticsData)) {
                Map<String, String> moatIdentifiers = CampaignParser.parseMoatData(analyticsData);
                if (!moatIdentifiers.isEmpty()) {
                    Set<String> keys = moatIdentifiers.keySet();
                    // Putting a new value under a key already in the HashMap is not a structural
                    // change, so writing back while iterating keySet does not throw
                    // ConcurrentModificationException.
                    for (String key : keys) {
                        String adId = moatIdentifiers.get(key);
                        adId = resolveMoatValue(context, adId,placementId);
                        moatIdentifiers.put(key, adId);
                    }
                    responseAdCampaign.setMoatAdIds(moatIdentifiers);
                }
            }
        }
        else{
            Logger.i("MOAT data is Empty");
        }
    }

    // Replaces placeholder values with the matching runtime value
    private static String resolveMoatValue(Context applicationContext, String value,String placementId) {

        if("APP_NAME_VERSION".equalsIgnoreCase(value)){
            value = AppInfo.getAppName(applicationContext) + ":" + AppInfo.getAppVersion(applicationContext);
        }

        // Matching ignores case, and each check sees the value left by the ones before it. For
        // "placement" with placementId "home" the result is "home"; with an empty placementId it
        // is "TellalinManager".
        if("PLACEMENT".equalsIgnoreCase(value)){
            if(!StringUtils.isNotEmpty(placementId)){
                value = "TellalinManager";
            }
            else {
                value = placementId;
            }
        }

        if("SDK_VERSION".equalsIgnoreCase(value)){
            value = "6.0.2";
        }
        if("OS".equalsIgnoreCase(value)){
            value = "Android"+":"+AppInfo.getOsVersion();
        }
        return value;
    }
}
