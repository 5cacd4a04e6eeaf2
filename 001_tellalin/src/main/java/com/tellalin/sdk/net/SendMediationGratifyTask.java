package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.MediationData;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

public final class SendMediationGratifyTask extends NetworkTask {
    private final MediationData mediationData;

    public SendMediationGratifyTask(Context context, MediationData mediationData) {
        super(context);
        this.mediationData = mediationData;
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
     * Logs whether the mediation gratify was sent successfully.
     *
     * @param resultData response string received after executing the request
     */
    protected void logGratifyResult(String resultData) {
        if (InputValidator.isValid(resultData)) {
            Logger.i("successfully sent mediation gratify");
        } else {
            Logger.i("failed to sent mediation gratify");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        try {
            StringBuilder sb = new StringBuilder();

            // key comes first without a leading ampersand, so every later parameter must start
            // with "&".
            UrlParamAppender.appendParam(sb, "key=", TellalinStorage.getStore(context).getKey());
            UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
            // network_id and vc go through appendOptionalParam, unlike key and appId.
            UrlParamAppender.appendOptionalParam(sb, "&network_id=", mediationData.getNetworkId());
            // Double.toString always gives a decimal form, e.g. "10.0" for 10.
            UrlParamAppender.appendOptionalParam(sb, "&vc=", Double.toString(mediationData.getVirtualCurrency()));
            // Appending param Key- clientParamKey information
            sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), false));
            // create body data
            String data = sb.toString();

            // All parameters travel in the query string of the returned url.
            return "https://vdo.tellalin.com/api/gratificationEventTracker/track" + "?" + data;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Any exception while building yields null instead of a url.
            return null;
        }
    }

    /**
     * Logs the result once the task has finished.
     */
    @Override
    protected void onPostExecute(Object result) {
        // Only logs the outcome; this task has no callback.
        logGratifyResult((String) result);
    }

    @Override
    protected Object processResult(String originalResult) {
        return extractResult(originalResult);
    }
}
