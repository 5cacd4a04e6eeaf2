/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.ads.banners;

public interface BannerAdListener {

    void onAdError(BannerAd bannerAd, String error);

    void onAdLoaded(BannerAd bannerAd);

    void onAdClicked(BannerAd bannerAd);

    void onAdLeftApplication(BannerAd bannerAd);
}
