/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {

    void onAdAvailable(Intent intent);

    void onAdNotAvailable(AdFormat adFormat);

    void onRequestError(RequestError requestError);
}
