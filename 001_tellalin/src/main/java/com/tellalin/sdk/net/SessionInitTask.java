/*
 * Posts the app id and email, with the client parameters, to the init endpoint and accepts the
 * answer only when its status is "1". On the main thread it copies the answer's keys and timing
 * settings into TellalinStorage. Only after the store is updated does it pass the network list to
 * AdManager.onInitialised and call SessionTracker.sendSessions. A refused or unreadable answer
 * stops before any of this happens.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.session.SessionTracker;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the SDK with the Tellalin server: stores the keys and settings of its answer, hands the
 * listed ad networks to AdManager, then sends the stored sessions.
 */
public final class SessionInitTask extends NetworkTask {

    public SessionInitTask(Context context) {
        super(context);
    }

    @Override
    protected String buildUrl() {
        return "https://vdo.tellalin.com/api/sdk/init";
    }

    @Override
    protected String buildBody() {
        // The email removal below touches only ParamEncoder's string, so "&os=a&email=b&c=d"
        // becomes "&os=a&c=d", while the email appended here stays.
        StringBuilder sb = new StringBuilder();
        UrlParamAppender.appendParam(sb, "appId=", AdManager.getInstance().getApplicationId());
        UrlParamAppender.appendParam(sb, "&email=", AdManager.getInstance().getEmailId());
        // the app's email only, not the user details' one as well
        sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), false).replaceFirst("&email=[^&]*", ""));
        return sb.toString();
    }

    /**
     * @return the answer, or null when the server refused
     */
    @Override
    protected Object processResult(String response) {
        try {
            JSONObject answer = new JSONObject(response);
            // optString turns a numeric status 1 into "1" as well, so both forms pass.
            if ("1".equals(answer.optString("status"))) {
                return answer;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        Logger.e("SDK init refused: " + response);
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            return;
        }
        JSONObject answer = (JSONObject) result;
        TellalinStorage store = TellalinStorage.getStore(context);
        // optString gives an empty string for a missing key, and that empty string then replaces
        // the stored value.
        store.setKey(answer.optString("key"));
        store.setAccessKey(answer.optString("access_key"));
        store.setSecurityKey(answer.optString("security_key"));
        // The numeric settings fall back to the stored value, so an answer without them keeps the
        // old ones.
        store.setOfferExpiryDays(answer.optInt("offer_expiry_days", store.getOfferExpiryDays()));
        store.setCachingTimeout(answer.optInt("caching_timeout", store.getCachingTimeout()));
        store.setNotificationPullFrequency(answer.optInt("notification_pull_frequency",
                store.getNotificationPullFrequency()));
        Logger.i("SDK initialised");
        JSONArray networks = answer.optJSONArray("networks");
        // An answer without networks still calls onInitialised, with an empty array.
        AdManager.getInstance().onInitialised(networks != null ? networks : new JSONArray());
        SessionTracker.sendSessions(context);
    }
}
