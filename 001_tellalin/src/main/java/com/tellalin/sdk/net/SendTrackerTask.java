package com.tellalin.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.session.SessionTracker;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * The SendTrackerTask sends the tracker url hit.
 */
public final class SendTrackerTask extends NetworkTask {
    private String trackerUrl;
    private String offerId;

    public SendTrackerTask(Context context, String trackerUrl, String offerId) {
        super(context);
        this.trackerUrl = trackerUrl;
        this.offerId = offerId;
    }

    /**
     * A failed hit, meaning an invalid response or an exception, is reported once through the
     * fallback tracker, and then null is returned so the result is logged as a failure.
     */
    protected String sendTracker(Void... params) {
        //returns the class name of the current object
        String className = this.getClass().getSimpleName();
        Logger.d("executing " + className + "...");

        // Declared outside the try so the catch can pass it on. It stays null if buildUrl throws,
        // and then the fallback gets null.
        String url = null;

        try {
            String responseData;
            //getting built url from buildUrl() method.
            url = buildUrl();
            responseData = UrlParamAppender.sendGetRequest(url, context);
            Logger.d(className + ", response: " + responseData);

            if (!InputValidator.isValid(responseData)) {
                sendFailedTracker(url);
                return null;
            }

            return extractResult(responseData);

        } catch (Exception e) {
            // The fallback is sent before the stack trace is logged.
            sendFailedTracker(url);
            Logger.printStackTrace("failed to execute " + className + "!", e);
        }
        return null;
    }

    /**
     * Only TellalinException is caught here; any other exception from the fallback request goes to
     * the caller.
     */
    private void sendFailedTracker(String url) {
        try {
            UrlParamAppender.sendGetRequest(buildFallbackUrl(url), context);
        }catch (TellalinException se) {
            Logger.printStackTrace("SendFailedTracker failed with ",se);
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
     * Logs whether the tracker was sent successfully.
     *
     * @param result response string received after executing the request
     */
    protected void logTrackerResult(String result) {
        if (InputValidator.isValid(result)) {
            Logger.i("successfully sent tracker!");
        } else {
            Logger.i("failed to send tracker!");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        // This reassigns the field, so a second call sees the url with the placeholder already
        // replaced. A null trackerUrl throws here, outside the try.
        trackerUrl = trackerUrl.trim();
        try {
            // replacing the session id placeholder with the current session id
            if (trackerUrl.contains("[TELLALIN_SESSION_ID]")) {

                UUID currentSessionID = SessionTracker.getCurrentSessionId();
                String stringSessionId =
                        currentSessionID != null ? currentSessionID.toString() : "";
                trackerUrl = trackerUrl.replace("[TELLALIN_SESSION_ID]", stringSessionId);
            }
        } catch (Exception e) {
            // If substitution fails, the hit goes to the fallback tracker with the raw url
            // instead.
            return buildFallbackUrl(trackerUrl);
        }

        Logger.d("Sending Tracker = " + trackerUrl);
        return trackerUrl;
    }

    private String buildFallbackUrl(String trackUrl) {

        if (!InputValidator.isValid(trackUrl)) {
            //if the url is not valid, return empty here
            return "";
        }

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append("https://vdo.tellalin.com/api/urlTracker/track");
        try {
            // The tracker url is encoded so its own "?" and "&" don't split the fallback's
            // parameters. offer_id is appended without encoding.
            urlBuilder.append("?url=").append(URLEncoder.encode(trackUrl, "UTF-8"));
            urlBuilder.append("&offer_id=").append(offerId);
            urlBuilder.append("&appId=").append(
                    URLEncoder.encode(AdManager.getInstance().getApplicationId(), "UTF-8"));
            urlBuilder.append("&key=").append(
                    URLEncoder.encode(TellalinStorage.getStore(context).getKey(), "UTF-8"));

            if (TextUtils.isEmpty(urlBuilder.toString())) {
                // if the url is not valid, return empty here
                return "";
            }

            Logger.logTracker(
                    "Calling SendTrackerTask Failed request type  with url " + urlBuilder.toString());

            return urlBuilder.toString();
        } catch (Exception e) {
            Logger.printStackTrace("SendTrackerTask Failed Tracker send  Failed !", e);
            // Any encoding or lookup failure gives an empty string instead of a fallback url.
            return "";
        }

    }

    /**
     * Logs the result once the task has finished.
     */
    @Override
    protected void onPostExecute(Object result) {
        logTrackerResult((String) result);
    }

    @Override
    protected Object processResult(String originalResult) {
        return extractResult(originalResult);
    }

    @Override
    protected Object executeTask(Void... voids) {
        return sendTracker(voids);
    }

    @Override
    protected Object doInBackground(Object... voids) {
        return sendTracker();
    }
}
