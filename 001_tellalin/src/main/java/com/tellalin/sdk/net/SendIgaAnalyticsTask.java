/*
 * Posts in-game analytics track data with the session length to a fixed tracker endpoint and
 * reports the outcome to an optional callback. sendAnalytics does the work and is reached from
 * both executeTask and doInBackground. processResult passes the response through unchanged.
 * onPostExecute hands the result to notifyResult, which picks onSuccess or onFailure.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

public final class SendIgaAnalyticsTask extends NetworkTask {
    private float sessionMinutes;
    private String trackData;
    private IgaAnalyticsCallback resultDelegate;

    public SendIgaAnalyticsTask(Context context, String trackData, long sessionTime,
                                IgaAnalyticsCallback resultDelegate) {
        super(context);
        this.trackData = trackData;
        // Converts milliseconds to minutes in float arithmetic; for example 90000 ms gives 90.0
        // seconds and then 1.5 minutes.
        this.sessionMinutes = ((sessionTime / 1000f) / 60f);
        this.resultDelegate = resultDelegate;
    }

    protected String sendAnalytics(Void... params) {
        try {
            Logger.d("sending IGA Analytics data: " + trackData);

            // The float becomes text by string concatenation before encoding, so 1.5 minutes is
            // sent as the encoded form of "1.5".
            String sessionTimeStr = ParamEncoder.encode(sessionMinutes + "");

            Logger.d("IGA session time: " + sessionMinutes + ", converted: " + sessionTimeStr);

            StringBuilder sb = new StringBuilder();
            UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
            // Appending param Key- clientParamKey information
            sb.append(ParamEncoder.buildClientParams(context,
                    AdManager.getInstance().getSecurityKey(), false));
            // create body data
            String data = sb.toString();
            // The body starts with "&appId=", then the client params, then session_time and stat;
            // trackData goes in as given, without ParamEncoder.
            data += "&session_time=" + sessionTimeStr + "&stat=" + trackData;

            String req = buildUrl() + data;
            String response = UrlParamAppender.sendRequest(buildUrl(), data, RequestMethodType.POST, context);
            Logger.d("send IGA Analytics data url: " + req + ", response: " + response);

            return extractResult(response);
        } catch (Exception e) {
            // Any failure while building or sending makes the method return null instead of
            // throwing.
            Logger.printStackTrace("SendSessionDetailsTask Failed!", e);
            return null;
        }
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
     * Notifies the result delegate whether the data was sent.
     *
     * @param resultData response string received after executing the request
     */
    protected void notifyResult(String resultData) {
        if (resultDelegate == null) {
            Logger.d("resultDelegate for SendIGAAnalyticsTask not present, cannot notify result!");
            return;
        }

        if (InputValidator.isValid(resultData)) {
            // The callback's success type is Void, so null is the only value passed here.
            resultDelegate.onSuccess(null);
        } else {
            resultDelegate.onFailure("failed to send IGA Analytics data!");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        return "https://vdo.tellalin.com/api/igaTracker/track";
    }

    /**
     * Notifies the result once the task has finished.
     */
    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    @Override
    protected Object processResult(String originalResult) {
        return extractResult(originalResult);
    }

    @Override
    protected Object executeTask(Void... voids) {
        return sendAnalytics(voids);
    }

    @Override
    protected Object doInBackground(Object... voids) {
        return sendAnalytics();
    }

    /**
     * Fixes the generic types: success carries Void and failure carries a String message.
     */
    public interface IgaAnalyticsCallback extends TaskCallback<Void, String> {
    }
}
