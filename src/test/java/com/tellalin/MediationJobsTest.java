/*
 * Tests mediation through the adapters that the demo-app configuration lists. Caching tries the
 * networks in their listed order, and showing plays the cached ad through its network. Delegate
 * callbacks are compared as whole ordered lists. Each network's event counts are sent with the
 * session the next time setTellalinConfig runs. Banners load into a TellalinBannerView, refresh on
 * a main-looper timer and stop once their container is destroyed.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.banners.TellalinBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Caching, showing and reporting ads through the AdColony and AdMob adapters the server lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationJobsTest {

    private Activity activity;
    private TestSupport server;
    private RecordingDelegate app;

    @Before
    public void start() throws Exception {
        activity = TestSupport.activity();
        server = new TestSupport();
        app = server.start("demo-app", activity);
    }

    @Test
    public void aRewardedVideoIsCachedShownAndGratified() throws Exception {
        // These calls run in sequence. The availability check and the show use the ad that this
        // caching call stored.
        TellalinAds.VideoAd.cacheRewarded("level_end");
        app.await("videoAdCachingCompleted");
        TellalinAds.VideoAd.checkAdAvailability("level_end", true);
        TellalinAds.VideoAd.showRewarded("level_end");
        app.await("videoAdClosed");
        // AdColony, listed before AdMob, caches it with its configured amount and grants its own reward
        assertEquals(Arrays.asList("videoAdCachingCompleted level_end true 5.0",
                "videoAdAvailabilityStatus level_end true true",
                "videoAdDisplayed level_end true", "videoAdGratified level_end true 10.0",
                "videoAdCompleted level_end true", "videoAdClosed level_end true"), app.received);
        // The gratification request names AdColony's network id 11 and the reward of 10.0 that it
        // granted, not the 5.0 caching credit.
        String gratify = server.await("GET vdo.tellalin.com/api/gratificationEventTracker/track", "network_id=11", "vc=10.0");
        // The request must carry a signature made with the app's security value as TestSupport
        // defines it.
        assertTrue(gratify, TestSupport.signedWith(gratify, "demo-app-security"));

        // shown once, the ad is gone
        TellalinAds.VideoAd.showRewarded("level_end");
        app.await("videoAdFailedToShow level_end true");

        // the events are counted for the network and sent with the session at the next start
        server = new TestSupport();
        TellalinAds.setTellalinConfig("demo-app", "", activity);
        server.await("/api/NetworkEventTracker", "network_event_count=[{\"network_id\":11,");
    }

    @Test
    public void anInterstitialFallsThroughToTheNextNetwork() throws Exception {
        TellalinAds.Interstitial.cacheNonRewarded("shop");
        app.await("interstitialCachingCompleted");
        TellalinAds.Interstitial.showNonRewarded("shop");
        app.await("interstitialClosed");
        // AdColony has no interstitial for this screen; AdMob does
        assertEquals(Arrays.asList("interstitialCachingCompleted shop false 0.0",
                "interstitialDisplayed shop false", "interstitialCompleted shop false",
                "interstitialClosed shop false"), app.received);
    }

    @Test
    public void aScreenNoNetworkServesFails() throws Exception {
        TellalinAds.Interstitial.cacheNonRewarded("unserved");
        app.await("interstitialCachingFailed unserved false");
        TellalinAds.Interstitial.checkAdAvailability("unserved", false);
        app.await("interstitialAvailabilityStatus unserved false false");
        TellalinAds.VideoAd.showRewarded("unserved");
        app.await("videoAdFailedToShow unserved true");
        // neither network serves a rewarded interstitial
        TellalinAds.Interstitial.cacheRewarded("level_end");
        app.await("interstitialCachingFailed level_end true");
    }

    @Test
    public void aBannerLoadsRefreshesAndStopsWhenDestroyed() throws Exception {
        TellalinBannerView container = new TellalinBannerView(activity);
        TellalinAds.Banner.shouldAutoRefresh(true);
        TellalinAds.Banner.loadBanner("home_banner", container);
        app.await("bannerLoaded home_banner");
        View first = container.getChildAt(0);
        assertTrue(first instanceof AdView);

        // a refresh releases the banner and shows a new one
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("bannerLoaded home_banner", "bannerLoaded home_banner"), app.received);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(container.getChildAt(0) != first);

        TellalinAds.Banner.destroyContainer(container);
        // After the container is destroyed, two more minutes of idling add no callbacks, so the
        // count stays at the 2 from before.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(2, app.received.size());

        // only AdMob serves banners; a banner id it has no unit for fails
        TellalinAds.Banner.loadBanner("unserved", new TellalinBannerView(activity));
        app.await("bannerLoadFailed unserved");

        // two banners loaded together each get their own answer; a leaderboard slot gets a leaderboard
        app.received.clear();
        TellalinBannerView wide = new TellalinBannerView(activity);
        // Laying out the container at 728 by 90 is what makes the adapter choose the leaderboard
        // size.
        wide.layout(0, 0, 728, 90);
        TellalinAds.Banner.loadBanner("home_banner", wide);
        TellalinAds.Banner.loadBanner("shop", new TellalinBannerView(activity));
        app.await("bannerLoaded home_banner");
        app.await("bannerLoaded shop");
        // TestSupport.get reads the AdView's adSize field.
        assertEquals(AdSize.LEADERBOARD, TestSupport.get(wide.getChildAt(0), "adSize"));
    }
}
