/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.VirtualCurrencyCallback;

/**
 * The stand-in's ad: it plays to the end at once, grants the reward of a rewarded video to the
 * virtual currency callback, and finishes with ENGAGEMENT_STATUS CLOSE_FINISHED.
 */
public class StandInAdActivity extends Activity {

    public static VirtualCurrencyCallback currencyCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("rewarded", false) && currencyCallback != null) {
            // Grants a fixed 10 coins at once, where Fyber's currency requester would ask its
            // server for the delta.
            currencyCallback.onSuccess(new VirtualCurrencyResponse(10));
        }
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        finish();
    }
}
