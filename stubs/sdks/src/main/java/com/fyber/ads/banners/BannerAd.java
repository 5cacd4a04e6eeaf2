/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.ads.banners;

public class BannerAd {

    /**
     * Empty in this stub; Fyber's destroy frees the banner.
     */
    public void destroy() {
    }
}
