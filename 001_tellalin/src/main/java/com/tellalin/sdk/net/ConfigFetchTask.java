/*
 * Fetches the text at a given url on a background thread and hands it to a callback on the main
 * thread. The callback gets onSuccess with the text when InputValidator accepts it, and otherwise
 * onError with a message naming the url.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.utils.InputValidator;

/**
 * Fetches the MRAID extension settings an HTML ad is loaded with.
 */
public class ConfigFetchTask extends NetworkTask {

    public interface ConfigFetchCallback {

        void onSuccess(String mraidExtendedData);

        void onError(String error);
    }

    private final String configUrl;
    private final ConfigFetchCallback callback;

    public ConfigFetchTask(Context context, String configUrl, ConfigFetchCallback callback) {
        super(context);
        this.configUrl = configUrl;
        this.callback = callback;
    }

    @Override
    protected String buildUrl() {
        return configUrl;
    }

    /**
     * Keeps the answer as plain text; it is checked only in onPostExecute.
     */
    @Override
    protected Object processResult(String response) {
        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (InputValidator.isValid((String) result)) {
            callback.onSuccess((String) result);
        } else {
            callback.onError("could not fetch the MRAID settings at " + configUrl);
        }
    }
}
