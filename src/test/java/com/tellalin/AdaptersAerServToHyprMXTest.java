/*
 * Each test starts an app id whose server answer lists one network. It then caches and shows
 * rewarded and non-rewarded formats through play and checks the exact callback sequence, including
 * the number reported on caching and on gratification. Banners go through twoBannersAtOnce or
 * banner. One network shows its ads in further activities, so after showing, runFyberActivities
 * must build those activities and pass their result back by hand. The last test checks that a
 * screen's mapping limits what a network is asked for.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.ads.AdSize;
import com.fyber.ads.StandInAdActivity;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.thirdparty.FyberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/**
 * Each network from AerServ to HyprMX serves its formats from TellalinAds.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersAerServToHyprMXTest extends AdapterTestBase {

    @Test
    public void aerServServesInterstitialsAndBanners() throws Exception {
        start("aerserv-app");
        // Here the network reports completion before gratification. Because play compares order
        // exactly, each expectation fixes that network's own sequence.
        play(() -> TellalinAds.Interstitial.cacheRewarded("bonus"), () -> TellalinAds.Interstitial.showRewarded("bonus"),
                "interstitialCachingCompleted bonus true 3.0", "interstitialDisplayed bonus true",
                "interstitialCompleted bonus true", "interstitialGratified bonus true 10.0", "interstitialClosed bonus true");
        // The same network reports 3.0 for the rewarded screen and 10.0 for the non-rewarded one,
        // so the number comes from the screen's entry and not from the network alone.
        play(() -> TellalinAds.Interstitial.cacheNonRewarded("shop"), () -> TellalinAds.Interstitial.showNonRewarded("shop"),
                "interstitialCachingCompleted shop false 10.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
        // Both banners load at once after the interstitial rounds, on the same started app.
        twoBannersAtOnce();
    }

    @Test
    public void appLovinServesRewardedVideosAndInterstitials() throws Exception {
        start("applovin-app");
        play(() -> TellalinAds.VideoAd.cacheRewarded("level_end"), () -> TellalinAds.VideoAd.showRewarded("level_end"),
                "videoAdCachingCompleted level_end true 4.0", "videoAdDisplayed level_end true",
                "videoAdGratified level_end true 10.0", "videoAdCompleted level_end true", "videoAdClosed level_end true");
        play(() -> TellalinAds.Interstitial.cacheNonRewarded("shop"), () -> TellalinAds.Interstitial.showNonRewarded("shop"),
                "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
    }

    @Test
    public void chartboostServesRewardedVideosWithItsVcAndInterstitials() throws Exception {
        start("chartboost-app");
        play(() -> TellalinAds.VideoAd.cacheRewarded("level_end"), () -> TellalinAds.VideoAd.showRewarded("level_end"),
                "videoAdCachingCompleted level_end true 6.0", "videoAdDisplayed level_end true",
                "videoAdCompleted level_end true", "videoAdGratified level_end true 6.0", "videoAdClosed level_end true");
        play(() -> TellalinAds.Interstitial.cacheNonRewarded("shop"), () -> TellalinAds.Interstitial.showNonRewarded("shop"),
                "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
    }

    @Test
    public void facebookServesInterstitialsAndBanners() throws Exception {
        start("facebook-app");
        // a screen without a placement id fails and leaves the next screen free
        TellalinAds.Interstitial.cacheNonRewarded("bonus");
        // The failure is awaited before the next cache so that the network is free when play
        // begins. play clears received, so this failure is not part of its comparison.
        app.await("interstitialCachingFailed bonus false");
        play(() -> TellalinAds.Interstitial.cacheNonRewarded("shop"), () -> TellalinAds.Interstitial.showNonRewarded("shop"),
                "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
        // a slot 90 high gets the banner 90 high
        TellalinBannerView container = new TellalinBannerView(activity);
        // The container is laid out 320 by 90 before the load, so the adapter can read a height of
        // 90 when it picks the banner size.
        container.layout(0, 0, 320, 90);
        TellalinAds.Banner.loadBanner("home_banner", container);
        app.await("bannerLoaded home_banner");
        // TestSupport.get reads the field named size from the ad view placed as the container's
        // first child.
        assertEquals(AdSize.BANNER_HEIGHT_90, TestSupport.get(container.getChildAt(0), "size"));
        // the banner is released with its activity
        shown.pause().stop().destroy();
        assertEquals(true, TestSupport.get(container.getChildAt(0), "destroyed"));
    }

    @Test
    public void flurryServesInterstitialsAndBanners() throws Exception {
        start("flurry-app");
        play(() -> TellalinAds.Interstitial.cacheNonRewarded("shop"), () -> TellalinAds.Interstitial.showNonRewarded("shop"),
                "interstitialCachingCompleted shop false 2.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
        twoBannersAtOnce();
    }

    /**
     * Fyber shows its ad in FyberActivity, which waits for the ad activity's ENGAGEMENT_STATUS.
     */
    private void runFyberActivities() {
        // The next started activity is the one the show requested. Building FyberActivity from
        // that intent runs it as the app would.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<FyberActivity> controller = Robolectric.buildActivity(FyberActivity.class, started).setup();
        // FyberActivity starts the ad activity for a result. Its intent is used to build that
        // activity so the activity can set the result code and data forwarded below.
        ShadowActivity.IntentForResult ad = shadowOf(controller.get()).getNextStartedActivityForResult();
        Activity standIn = Robolectric.buildActivity(StandInAdActivity.class, ad.intent).setup().get();
        // a rotation recreates the activity, which waits for the ad it started
        FyberActivity fyber = controller.recreate().get();
        // The ad activity's result code and intent are forwarded unchanged. This delivery is what
        // lets the show end with its completed and closed callbacks.
        shadowOf(fyber).receiveResult(ad.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
    }

    @Test
    public void fyberServesRewardedVideosInterstitialsAndBanners() throws Exception {
        start("fyber-app");
        play(() -> TellalinAds.VideoAd.cacheRewarded("level_end"), () -> {
                    TellalinAds.VideoAd.showRewarded("level_end");
                    // idle runs the work queued by the show so that the activity start is recorded
                    // before runFyberActivities reads it.
                    TestSupport.idle();
                    runFyberActivities();
                }, "videoAdCachingCompleted level_end true 8.0", "videoAdGratified level_end true 10.0",
                "videoAdCompleted level_end true", "videoAdClosed level_end true");
        play(() -> TellalinAds.Interstitial.cacheNonRewarded("shop"), () -> {
                    TellalinAds.Interstitial.showNonRewarded("shop");
                    TestSupport.idle();
                    runFyberActivities();
                }, "interstitialCachingCompleted shop false 0.0", "interstitialCompleted shop false",
                "interstitialClosed shop false");
        // banner also asserts that the container received a view.
        banner("home_banner");
    }

    @Test
    public void hyprMXServesVideos() throws Exception {
        start("hyprmx-app");
        play(() -> TellalinAds.VideoAd.cacheRewarded("level_end"), () -> TellalinAds.VideoAd.showRewarded("level_end"),
                "videoAdCachingCompleted level_end true 1.5", "videoAdDisplayed level_end true",
                "videoAdGratified level_end true 10.0", "videoAdCompleted level_end true", "videoAdClosed level_end true");
        play(() -> TellalinAds.VideoAd.cacheNonRewarded("level_end"), () -> TellalinAds.VideoAd.showNonRewarded("level_end"),
                "videoAdCachingCompleted level_end false 10.0", "videoAdDisplayed level_end false",
                "videoAdCompleted level_end false", "videoAdClosed level_end false");
    }

    @Test
    public void theScreenMappingDecidesWhatANetworkTakes() throws Exception {
        // The next checks use screens whose mapping does not match the format or reward kind asked
        // for.
        start("aerserv-app");
        // "shop" is mapped as non-incent: no rewarded interstitial, and no network to fall through to
        TellalinAds.Interstitial.cacheRewarded("shop");
        app.await("interstitialCachingFailed shop true");
        // "bonus" is mapped as incent only: no banner
        TellalinAds.Banner.loadBanner("bonus", new TellalinBannerView(activity));
        app.await("bannerLoadFailed bonus");

        // Flurry's banner needs a mapping entry: an unmapped id is not used as its ad space
        start("flurry-app");
        TellalinAds.Banner.loadBanner("other", new TellalinBannerView(activity));
        app.await("bannerLoadFailed other");
        // while its interstitial falls back to the screen name
        TellalinAds.Interstitial.cacheNonRewarded("other");
        app.await("interstitialCachingCompleted other false 2.0");

        // an amount that is not a number leaves the credit at 0
        start("bad-amount-app");
        // The caching string reports 0.0 for this app's rewarded screen.
        TellalinAds.VideoAd.cacheRewarded("level_end");
        app.await("videoAdCachingCompleted level_end true 0.0");
    }
}
