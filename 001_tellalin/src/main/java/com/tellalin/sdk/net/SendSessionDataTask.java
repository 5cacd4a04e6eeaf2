package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import org.json.JSONObject;

public final class SendSessionDataTask extends NetworkTask {

    private JSONObject sessionData;
    private SessionDataCallback callback;

    /**
     * The object is stored as given, not copied.
     */
    public SendSessionDataTask(Context context, JSONObject sessionData, SessionDataCallback resultDelegate) {
        super(context);
        this.sessionData = sessionData;
        this.callback = resultDelegate;
    }

    protected String sendSessionData(Void... params) {
        String responseData = null;

        try {
            // toString(4) is indented for the log only; the body uses the compact toString(). It
            // can throw JSONException, which the catch handles.
            Logger.d("sending single session data: " + sessionData.toString(4));

            // create raw/plain param data
            StringBuilder sb = new StringBuilder();
            UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());

            // Appending param Key- clientParamKey information
            sb.append(ParamEncoder.buildClientParams(context,
                    AdManager.getInstance().getSecurityKey(), false));

            // create body data
            String appParams = sb.toString();
            // Body order is key, appId, client params, then stat, the URL-encoded session JSON.
            String paramData = "key=" + TellalinStorage.getStore(context).getKey() + appParams
                    + "&stat=" + ParamEncoder.encode(sessionData.toString());

            // req is only used in the debug log; the url and body are sent separately as a POST.
            String req = buildUrl() + paramData;
            responseData = UrlParamAppender.sendRequest(buildUrl(), paramData,
                    RequestMethodType.POST, context);

            Logger.d("send session data url: " + req + ", response: " + responseData);

            return extractResult(responseData);
        } catch (Exception e) {
            // Any failure returns null, which notifyResult reports to the callback as onFailure.
            Logger.printStackTrace("SendSessionDetailsTask Failed!", e);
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
            Logger.d("resultDelegate for SendSessionDetailsTask not present, cannot notify result!");
            return;
        }

        if (InputValidator.isValid(resultData)) {
            // Success carries no payload, matching TaskCallback<Void, String>.
            callback.onSuccess(null);
        } else {
            callback.onFailure("failed to send session data!");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        return "https://vdo.tellalin.com/api/sessionTracker/track";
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
        return sendSessionData(voids);
    }

    @Override
    protected Object doInBackground(Object... voids) {
        // Both entry points run sendSessionData, so either path sends the same request.
        return sendSessionData();
    }

    public interface SessionDataCallback extends TaskCallback<Void, String> {
    }
}
