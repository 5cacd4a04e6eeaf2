/*
 * Stand-in for the AerServ SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.aerserv.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

public class AerServConfig {

    final String placementId;
    AerServEventListener listener;

    public AerServConfig(Context context, String placementId) {
        this.placementId = placementId;
    }

    /**
     * Ignored here, while AerServ then serves test ads.
     */
    public static void setTestMode(boolean testMode) {
    }

    /**
     * Ignored in this stub, so a banner reports one load and never refreshes.
     */
    public AerServConfig setRefreshInterval(int seconds) {
        return this;
    }

    public AerServConfig setDebug(boolean debug) {
        return this;
    }

    public AerServConfig setPreload(boolean preload) {
        return this;
    }

    public AerServConfig setEventListener(AerServEventListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Later on the main looper: the events in order, or AD_FAILED for an empty placement.
     */
    void send(final AerServEvent... events) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onAerServEvent(AerServEvent.AD_FAILED, Collections.<Object>singletonList("no fill"));
                return;
            }
            for (AerServEvent event : events) {
                listener.onAerServEvent(event, event == AerServEvent.VC_REWARDED
                        ? Arrays.<Object>asList(new AerServVirtualCurrency(java.math.BigDecimal.TEN))
                        : Collections.emptyList());
            }
        });
    }
}
