/*
 * Builds a view-tracking tag URL from a NielsenData record, adding the device class, advertising
 * id, OS version, opt-out flag and a timestamp, and logs whether the response was valid. buildUrl
 * returns an empty string when the tag's URL fails validation or when any step throws.
 * processResult passes the response through unchanged, and onPostExecute only logs; no callback is
 * involved.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.content.res.Configuration;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.analytics.moat.NielsenData;
import com.tellalin.sdk.utils.AppInfo;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.sql.Timestamp;

public final class SendNielsenTagTask extends NetworkTask {
    private NielsenData nielsenTag;

    public SendNielsenTagTask(Context context, NielsenData nielsenTag) {
        super(context);
        this.nielsenTag = nielsenTag;
    }

    /**
     * Returns the response unchanged as the result of the task.
     *
     * @param response response string received after executing the request
     */
    protected String extractResult(String response) {
        return response;
    }

    /**
     * Logs whether the nielsen tag was sent successfully.
     *
     * @param resultData response string received after executing the request
     */
    protected void logTagResult(String resultData) {
        if (InputValidator.isValid(resultData)) {
            Logger.i("successfully sent nielsen tag!");
        } else {
            Logger.i("failed to send nielsen tag!");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        try {
            //if the url is not valid, return empty here
            if (!InputValidator.isValid(nielsenTag.getUrl()) || !UrlParamAppender.isValidUrl(nielsenTag.getUrl())) {
                // Both checks must pass; the empty string is also what the catch block returns.
                return "";
            }

            String deviceType = getDeviceType(context);
            StringBuilder sb = new StringBuilder();
            // Values from the tag and from storage are appended as they are, without URL encoding.
            // The am, at, rt, st, ce, c7 and c10 parameters are fixed, and c12 is a constant
            // string.
            sb.append(nielsenTag.getUrl()).append("?ci=").append(nielsenTag.getClientId())
                    .append("&am=3&at=view&rt=banner&st=image&ca=").append(nielsenTag.getCampaignId())
                    .append("&cr=").append(nielsenTag.getCreativeId())
                    .append("&pc=").append(nielsenTag.getPlacementId())
                    .append("&ce=tellalin")
                    .append("&c7=osgrp,ANDROID")
                    .append("&c8=devgrp,").append(deviceType)
                    .append("&c9=devid,").append(TellalinStorage.getStore(context).getAdId())
                    .append("&c10=plt,MBL")
                    .append("&c12=apv,").append("6.0.2")
                    .append("&c13=asid,").append(nielsenTag.getAdSessionId())
                    .append("&c14=osver,").append(AppInfo.getOsVersion())
                    .append("&uoo=").append(isOptedOut())
                    .append("&r=").append(currentTimestamp());
            return sb.toString();
        } catch (Exception e) {
            Logger.i("failed to create url for sending nielsen tag");
            return "";
        }
    }

    private static String getDeviceType(Context context) {
        String deviceType;
        // Masking keeps only the screen size bits, so other layout flags don't affect the
        // comparison.
        int layoutSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // large and bigger screens are reported as tablets
        if (layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // For example, SCREENLAYOUT_SIZE_XLARGE (4) is at least SCREENLAYOUT_SIZE_LARGE (3)
            // and gives TAB, while NORMAL (2) or an undefined size (0) gives PHN.
            deviceType = "TAB";
        } else {
            deviceType = "PHN";
        }

        return deviceType;
    }

    private String currentTimestamp() {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // Timestamp.toString puts one space between the date and the time; removing it joins them,
        // so the r parameter holds no space.
        return timestamp.toString().replace(" ", "");
    }

    private boolean isOptedOut() {
        // StringBuilder.append(boolean) writes this as "true" or "false" in the uoo parameter.
        return TellalinStorage.getStore(context).isOptOut();
    }

    /**
     * Logs the result once the task has finished.
     */
    @Override
    protected void onPostExecute(Object result) {
        logTagResult((String) result);
    }

    @Override
    protected Object processResult(String originalResult) {
        return extractResult(originalResult);
    }
}
