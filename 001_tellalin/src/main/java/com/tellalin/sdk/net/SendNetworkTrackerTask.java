/*
 * Posts per-network session event counts as a JSON array to a network event tracker endpoint and
 * reports the outcome to an optional callback. sendTrackerData builds the POST body, calls
 * toJsonArray for the event list and sends the request; it runs from both executeTask and
 * doInBackground. processResult passes the response through unchanged. onPostExecute routes the
 * result to notifyResult, which chooses onSuccess or onFailure.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.session.SessionEvent;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SendNetworkTrackerTask extends NetworkTask {
    private List<SessionEvent> sessionEvents;
    private NetworkTrackerCallback callback;

    public SendNetworkTrackerTask(Context context, List<SessionEvent> sessionEvents,
                                  NetworkTrackerCallback resultDelegate) {
        super(context);
        this.sessionEvents = sessionEvents;
        this.callback = resultDelegate;
    }

    /**
     * Returns the raw response, or null when building the body or sending the request throws.
     */
    protected String sendTrackerData(Void... params) {
        String responseData = null;

        try {
            // create raw/plain param data
            StringBuilder sb = new StringBuilder();
            UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());

            // Appending param Key- clientParamKey information
            sb.append(ParamEncoder.buildClientParams(context,
                    AdManager.getInstance().getSecurityKey(), false));

            // create body data
            String appParams = sb.toString();
            // Concatenation uses JSONArray.toString, so the array text goes into the body without
            // URL encoding; an empty list gives "[]".
            String sessionEventJson = "&network_event_count=" + toJsonArray(sessionEvents);

            // The body order is key, then the "&appId=" parameter and client params, then
            // network_event_count.
            String paramData = "key=" + TellalinStorage.getStore(context).getKey() + appParams + sessionEventJson;

            // This endpoint is used directly, because buildUrl returns null for this task.
            String url = "https://vdo.tellalin.com/api/NetworkEventTracker?";

            String debugLogAppender = "SendNetworkTrackerTask request: " + url + paramData;
            Logger.d(debugLogAppender);

            // configure the connection to be used and create it
            responseData = UrlParamAppender.sendRequest(url, paramData, RequestMethodType.POST, context);


            debugLogAppender = "SendNetworkTrackerTask data result: " + responseData;
            Logger.d(debugLogAppender);
            return responseData;
        } catch (Exception e) {
            // Only a message is logged here, not the stack trace, and the method returns null.
            Logger.i("SendNetworkTrackerTask failed!");
            return null;
        }
    }

    /**
     * Returns the response unchanged as the result of the task.
     *
     * @param originalResult response string received after executing the request
     */
    protected String extractResult(String originalResult) {
        return originalResult;
    }

    /**
     * Notifies the result delegate whether the data was sent.
     *
     * @param resultData response string received after executing the request
     */
    protected void notifyResult(String resultData) {
        if (callback == null) {
            Logger.d("resultDelegate for SendNetworkTrackerTask not present, cannot notify result!");
            return;
        }

        if (InputValidator.isValid(resultData)) {
            // Success carries no data, so null is passed.
            callback.onSuccess(null);
        } else {
            callback.onFailure("failed to send network tracker data!");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        // sendTrackerData does not call this; it posts to its own endpoint.
        return null;
    }

    /**
     * Maps each event to an object with network_id, event and count and keeps the list order. A
     * null list throws NullPointerException from the loop, and the caller's catch turns that into
     * a null result. The throws clause covers JSONException from JSONObject.put.
     */
    private static JSONArray toJsonArray(List<SessionEvent> sessionEventsList) throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (SessionEvent event : sessionEventsList) {

            JSONObject object = new JSONObject();
            object.put("network_id", event.getNetworkId());
            object.put("event", event.getEvent());
            object.put("count", event.getCount());

            jsonArray.put(object);
        }

        return jsonArray;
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
        return sendTrackerData(voids);
    }

    @Override
    protected Object doInBackground(Object... voids) {
        return sendTrackerData();
    }

    public interface NetworkTrackerCallback extends TaskCallback<Void, String> {
    }
}
