/*
 * Stand-in for the AerServ SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.aerserv.sdk;

/**
 * Preloads on construction; shown once it reports loaded (on screen), the reward, completed, dismissed.
 */
public class AerServInterstitial {

    private final AerServConfig config;

    public AerServInterstitial(AerServConfig config) {
        this.config = config;
        config.send(AerServEvent.PRELOAD_READY);
    }

    public void show() {
        config.send(AerServEvent.AD_LOADED, AerServEvent.VC_REWARDED, AerServEvent.AD_COMPLETED,
                AerServEvent.AD_DISMISSED);
    }
}
