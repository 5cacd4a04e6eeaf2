package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.PlaybackEventParams;
import com.tellalin.sdk.utils.InputValidator;

/**
 * Through this task the ad feedback for an offer is sent to the server.
 */
public final class SendAdFeedbackTask extends NetworkTask {
    private PlaybackEventParams offer;

    public SendAdFeedbackTask(Context context, PlaybackEventParams offer) {
        super(context);
        this.offer = offer;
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
     * Logs whether the feedback was sent successfully.
     *
     * @param result response string received after executing the request
     */
    protected void logFeedbackResult (String result) {
        if (InputValidator.isValid(result)) {
            Logger.i("successfully sent ad-feedback for offerId: " + offer.getOfferId());
        } else {
            Logger.i("failed to send ad-feedback for offerId: " + offer.getOfferId());
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        // Every parameter comes from the offer's own query string. No app id or client params are
        // added, so the request carries only what toQueryString emits.
        return "https://vdo.tellalin.com/api/submitFeedback?" + offer.toQueryString();
    }

    /**
     * Logs the result once the task has finished.
     */
    @Override
    protected void onPostExecute(Object result) {
        // processResult hands the response back unchanged, so anything InputValidator rejects,
        // such as a failed call, is logged as a failure for this offer id.
        logFeedbackResult((String) result);
    }

    @Override
    protected Object processResult(String originalResult) {
        return extractResult(originalResult);
    }
}
