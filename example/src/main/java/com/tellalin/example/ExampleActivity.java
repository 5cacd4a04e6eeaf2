/*
 * Sample host app for the SDK. onCreate builds the Play button and the banner view, registers
 * itself for video, interstitial and banner events, and then configures the SDK. The show calls
 * sit in the caching-completed callbacks, so an ad is shown only after its caching finishes; the
 * other callbacks only print. The banner field is read back in bannerLoaded to report what the SDK
 * put into the view.
 */
package com.tellalin.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.banners.TellalinBannerView;

/**
 * What an integrating app does: starts the SDK, prints what its delegates receive, and on "Play"
 * caches then shows a rewarded video and a non-rewarded interstitial, asks for a screen no network
 * serves, and loads a banner.
 */
public class ExampleActivity extends Activity implements TellalinAds.VideoAd.VideoAdDelegate,
        TellalinAds.Interstitial.InterstitialDelegate, TellalinAds.Banner.BannerAdDelegate {

    /**
     * Package-private so RunExample can press it.
     */
    Button play;
    TellalinBannerView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        play = new Button(this);
        play.setText("Play");
        // The click runs play on the main thread; each press requests every ad again.
        play.setOnClickListener(v -> play());
        banner = new TellalinBannerView(this);
        layout.addView(play);
        // LayoutParams takes raw pixels, so the banner is 320 by 50 pixels, not dp.
        layout.addView(banner, new LinearLayout.LayoutParams(320, 50));
        setContentView(layout);

        // The delegates are registered before setTellalinConfig, so they are in place for any
        // callback the SDK makes from then on.
        TellalinAds.VideoAd.setDelegate(this);
        TellalinAds.Interstitial.setDelegate(this);
        TellalinAds.Banner.setDelegate(this);
        // Starts the SDK with an app id, a user id and this activity as context; RunExample waits
        // until the store holds a key before pressing Play.
        TellalinAds.setTellalinConfig("demo-app", "player@example.com", this);
    }

    private void play() {
        // Caching runs first; showing happens later, in the caching-completed callbacks.
        TellalinAds.VideoAd.cacheRewarded("level_end");
        TellalinAds.Interstitial.cacheNonRewarded("shop");
        TellalinAds.VideoAd.cacheRewarded("unserved");
        // Loads into the view placed in the layout; bannerLoaded then reads that view's first
        // child.
        TellalinAds.Banner.loadBanner("home_banner", banner);
    }

    private static void print(String line) {
        // The prefix lets these lines be picked out of standard output.
        System.out.println("example: " + line);
    }

    @Override
    public void videoAdCachingCompleted(String campaignId, boolean isIncentive, double credit) {
        print("videoAdCachingCompleted " + campaignId + " rewarded=" + isIncentive + " credit=" + credit);
        // Shows the campaign as soon as it is cached, by the same id the callback passed in, e.g.
        // "level_end".
        TellalinAds.VideoAd.showRewarded(campaignId);
    }

    @Override
    public void videoAdCachingFailed(String campaignId, boolean isIncentive, String errorMessage) {
        print("videoAdCachingFailed " + campaignId + ": " + errorMessage);
    }

    @Override
    public void videoAdAvailabilityStatus(String campaignId, boolean isIncentive, boolean isAvailable) {
        print("videoAdAvailabilityStatus " + campaignId + " " + isAvailable);
    }

    @Override
    public void videoAdDisplayed(String campaignId, boolean isIncentive) {
        print("videoAdDisplayed " + campaignId);
    }

    @Override
    public void videoAdClosed(String campaignId, boolean isIncentive) {
        print("videoAdClosed " + campaignId);
    }

    @Override
    public void videoAdFailedToShow(String campaignId, boolean isIncentive, String errorMessage) {
        print("videoAdFailedToShow " + campaignId + ": " + errorMessage);
    }

    @Override
    public void videoAdCompleted(String campaignId, boolean isIncentive) {
        print("videoAdCompleted " + campaignId);
    }

    @Override
    public void videoAdGratified(String campaignId, boolean isIncentive, double gratificationAmount) {
        print("videoAdGratified " + campaignId + " amount=" + gratificationAmount);
    }

    @Override
    public void videoAdSkipped(String campaignId, boolean isIncentive) {
        print("videoAdSkipped " + campaignId);
    }

    @Override
    public void interstitialCachingCompleted(String campaignId, boolean isIncentive, double credit) {
        print("interstitialCachingCompleted " + campaignId + " rewarded=" + isIncentive + " credit=" + credit);
        // The same pattern for the interstitial: it is shown the moment it is cached.
        TellalinAds.Interstitial.showNonRewarded(campaignId);
    }

    @Override
    public void interstitialCachingFailed(String campaignId, boolean isIncentive, String errorMessage) {
        print("interstitialCachingFailed " + campaignId + ": " + errorMessage);
    }

    @Override
    public void interstitialAvailabilityStatus(String campaignId, boolean isIncentive, boolean isAvailable) {
        print("interstitialAvailabilityStatus " + campaignId + " " + isAvailable);
    }

    @Override
    public void interstitialDisplayed(String campaignId, boolean isIncentive) {
        print("interstitialDisplayed " + campaignId);
    }

    @Override
    public void interstitialClosed(String campaignId, boolean isIncentive) {
        print("interstitialClosed " + campaignId);
    }

    @Override
    public void interstitialFailedToShow(String campaignId, boolean isIncentive, String errorMessage) {
        print("interstitialFailedToShow " + campaignId + ": " + errorMessage);
    }

    @Override
    public void interstitialCompleted(String campaignId, boolean isIncentive) {
        print("interstitialCompleted " + campaignId);
    }

    @Override
    public void interstitialGratified(String campaignId, boolean isIncentive, double gratificationAmount) {
        print("interstitialGratified " + campaignId + " amount=" + gratificationAmount);
    }

    @Override
    public void interstitialSkipped(String campaignId, boolean isIncentive) {
        print("interstitialSkipped " + campaignId);
    }

    @Override
    public void bannerLoaded(String campaignId) {
        // Prints the class of the banner's child at index 0; this needs the banner to hold a child
        // when the callback arrives.
        print("bannerLoaded " + campaignId + ", showing " + banner.getChildAt(0).getClass().getSimpleName());
    }

    @Override
    public void bannerLoadFailed(String campaignId, String errorMessage) {
        print("bannerLoadFailed " + campaignId + ": " + errorMessage);
    }
}
