/*
 * Sends a GET to a url through UrlParamAppender, using the context it was built with, and returns
 * the answer as a string.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.sdk.utils.UrlParamAppender;

/**
 * Fetches the documents a VAST campaign refers to, such as a wrapper's ad.
 */
public class CampaignRequestCallback {

    private final Context context;

    public CampaignRequestCallback(Context context) {
        this.context = context;
    }

    /**
     * Runs on the calling thread; unlike NetworkTask it starts no background work.
     */
    public String request(String url) throws TellalinException {
        return UrlParamAppender.sendGetRequest(url, context);
    }
}
