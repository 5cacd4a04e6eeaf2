package com.tellalin.igaservice;

import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.sdk.session.SessionTracker;

/**
 * In-game ads: the app creates one and hands it in through TellalinAds.InGameAd.setIGAServiceProvider.
 */
@Keep
public class IGAServiceProvider {

    private final Context context;

    public IGAServiceProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Keeps the game's IGA data in the session; it is sent with the session at the next start.
     */
    public void updateIGAData(String value) {
        SessionTracker.updateIgaData(context, value);
    }

    public void fetchAssets(String url) {
    }

    public void trackFUClick(int rank, String appId) {
    }
}
