/*
 * Subclasses supply the url, optionally a body, and how to turn the answer into a result.
 * executeTask turns every failure into a null result: an invalid url, or any exception from
 * building, sending or processing the request. Every onPostExecute can therefore receive null.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.UrlParamAppender;

/**
 * A request to the Tellalin server off the main thread. By default it sends buildUrl() (a GET, or a
 * POST of buildBody() when that is not null) and hands the answer to processResult; the result goes
 * to onPostExecute on the main thread.
 */
public abstract class NetworkTask extends AsyncTask<Object, Void, Object> {

    protected Context context;

    protected NetworkTask(Context context) {
        this.context = context;
    }

    protected abstract String buildUrl();

    protected abstract Object processResult(String response);

    /**
     * The form-encoded body of a POST; null sends a GET.
     */
    protected String buildBody() {
        return null;
    }

    /**
     * Starts the task with no parameters.
     */
    public final AsyncTask<Object, Void, Object> execute() {
        // The cast passes the empty array itself as the parameter list rather than wrapping it as
        // a single element.
        return execute((Object[]) new Void[0]);
    }

    protected Object executeTask(Void... voids) {
        try {
            String url = buildUrl();
            if (!InputValidator.isValid(url)) {
                return null;
            }
            String body = buildBody();
            String response = body == null ? UrlParamAppender.sendGetRequest(url, context)
                    : UrlParamAppender.sendRequest(url, body, RequestMethodType.POST, context);
            return processResult(response);
        } catch (Exception e) {
            Logger.printStackTrace(getClass().getSimpleName() + " failed!", e);
            return null;
        }
    }

    @Override
    protected Object doInBackground(Object... voids) {
        // The parameters are ignored; everything a request needs comes from the subclass.
        return executeTask();
    }
}
