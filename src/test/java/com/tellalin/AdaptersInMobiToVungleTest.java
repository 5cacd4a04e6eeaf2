/*
 * Each test starts an app id whose server answer lists one network. It then runs cache-then-show
 * rounds through four helpers that pair the cache and show calls of one format and reward kind, so
 * every round compares the exact callback order. Some tests first send a request that must fail or
 * find nothing, and check that the next request still succeeds. The third-party user id test sets
 * the id before the app starts, so it builds its own activity and server instead of calling start.
 * The last test checks that a screen's reward flags decide which video kind is served.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;

import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Each network from InMobi to Vungle serves its formats from TellalinAds.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersInMobiToVungleTest extends AdapterTestBase {

    /**
     * The four helpers only differ in the TellalinAds cache and show calls they pass to play. The
     * screen name is captured by both lambdas, so the cache and the show always use the same
     * screen.
     */
    private void rewardedVideo(String screen, String... expected) throws Exception {
        play(() -> TellalinAds.VideoAd.cacheRewarded(screen), () -> TellalinAds.VideoAd.showRewarded(screen), expected);
    }

    private void video(String screen, String... expected) throws Exception {
        play(() -> TellalinAds.VideoAd.cacheNonRewarded(screen), () -> TellalinAds.VideoAd.showNonRewarded(screen), expected);
    }

    private void rewardedInterstitial(String screen, String... expected) throws Exception {
        play(() -> TellalinAds.Interstitial.cacheRewarded(screen), () -> TellalinAds.Interstitial.showRewarded(screen), expected);
    }

    private void interstitial(String screen, String... expected) throws Exception {
        play(() -> TellalinAds.Interstitial.cacheNonRewarded(screen), () -> TellalinAds.Interstitial.showNonRewarded(screen), expected);
    }

    @Test
    public void inMobiServesInterstitials() throws Exception {
        start("inmobi-app");
        // a screen mapped for the other kind only fails and holds nothing
        TellalinAds.Interstitial.cacheRewarded("shop");
        // The request fails because shop is mapped for non-rewarded only. The rewarded bonus round
        // that follows still succeeds, so the failure held nothing.
        app.await("interstitialCachingFailed shop true");
        rewardedInterstitial("bonus", "interstitialCachingCompleted bonus true 5.0", "interstitialDisplayed bonus true",
                "interstitialCompleted bonus true", "interstitialGratified bonus true 10.0", "interstitialClosed bonus true");
        // This network's non-rewarded round has no completed callback, only displayed and closed.
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialClosed shop false");
    }

    @Test
    public void ironSourceServesRewardedVideosAndInterstitials() throws Exception {
        // The activity and server are set up by hand because setThirdPartyUserId has to come
        // before the app starts.
        activity = TestSupport.activity();
        TestSupport server = new TestSupport();
        TellalinAds.setThirdPartyUserId("player-7");
        app = server.start("ironsource-app", activity);
        // The id set before start must reach the network's SDK class, read back from its static
        // field userId.
        assertEquals("player-7", TestSupport.get(IronSource.class, "userId"));
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 3.0", "videoAdDisplayed level_end true",
                "videoAdGratified level_end true 10.0", "videoAdCompleted level_end true", "videoAdClosed level_end true");
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
    }

    @Test
    public void leadboltServesVideos() throws Exception {
        start("leadbolt-app");
        // a check on an empty slot finds nothing and keeps nothing
        TellalinAds.VideoAd.checkAdAvailability("other", false);
        // The status string carries the screen, the reward flag asked and the availability, and
        // all three are false here.
        app.await("videoAdAvailabilityStatus other false false");
        video("level_end", "videoAdCachingCompleted level_end false 0.0", "videoAdDisplayed level_end false",
                "videoAdCompleted level_end false", "videoAdClosed level_end false");
        // the ad cached again by the network is shown for another screen, and reported for it
        app.received.clear();
        // shop was never cached in this test, so the ad shown comes from the network caching again
        // after the level_end show. The callbacks name shop because that is the screen shown.
        TellalinAds.VideoAd.showNonRewarded("shop");
        app.await("videoAdClosed");
        assertEquals(Arrays.asList("videoAdDisplayed shop false", "videoAdCompleted shop false",
                "videoAdClosed shop false"), app.received);
    }

    @Test
    public void loopMeServesInterstitialsAndBanners() throws Exception {
        start("loopme-app");
        // This network reports 0.0 both on caching and on gratification.
        rewardedInterstitial("bonus", "interstitialCachingCompleted bonus true 0.0", "interstitialDisplayed bonus true",
                "interstitialCompleted bonus true", "interstitialGratified bonus true 0.0", "interstitialClosed bonus true");
        // banner also asserts that the container received a view.
        banner("home_banner");
    }

    @Test
    public void millennialServesInterstitialsAndBanners() throws Exception {
        start("millennial-app");
        // a screen without a placement for the kind asked leaves the network free for the next
        TellalinAds.Interstitial.cacheNonRewarded("bonus");
        // The failure is awaited first, so the following interstitial round finds the network
        // free.
        app.await("interstitialCachingFailed bonus false");
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
        // The two banners load at once after the interstitial round, on the same started app.
        twoBannersAtOnce();
    }

    @Test
    public void nativeXServesVideosAndInterstitials() throws Exception {
        start("nativex-app");
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 4.0", "videoAdDisplayed level_end true",
                "videoAdGratified level_end true 10.0", "videoAdCompleted level_end true", "videoAdClosed level_end true");
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
    }

    @Test
    public void revMobServesVideosInterstitialsAndBanners() throws Exception {
        start("revmob-app");
        // Gratification is reported after completion here, and its amount is 0.0.
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 0.0", "videoAdDisplayed level_end true",
                "videoAdCompleted level_end true", "videoAdGratified level_end true 0.0", "videoAdClosed level_end true");
        // The same screen is used for the non-rewarded round, and its callbacks carry false.
        video("level_end", "videoAdCachingCompleted level_end false 0.0", "videoAdDisplayed level_end false",
                "videoAdCompleted level_end false", "videoAdClosed level_end false");
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialCompleted shop false", "interstitialClosed shop false");
        // banner also asserts that the container received a view.
        banner("home_banner");
    }

    @Test
    public void startAppServesInterstitialsAndVideos() throws Exception {
        start("startapp-app");
        // As in another network above, the interstitial round has no completed callback.
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialClosed shop false");
        // Gratification comes after completion, with 0.0 as its amount.
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 0.0", "videoAdDisplayed level_end true",
                "videoAdCompleted level_end true", "videoAdGratified level_end true 0.0", "videoAdClosed level_end true");
    }

    @Test
    public void supersonicServesRewardedVideosAndInterstitials() throws Exception {
        start("supersonic-app");
        // Gratification with 10.0 comes before completion, while the caching string reports 7.0.
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 7.0", "videoAdDisplayed level_end true",
                "videoAdGratified level_end true 10.0", "videoAdCompleted level_end true", "videoAdClosed level_end true");
        // No completed callback comes between displayed and closed in this interstitial round.
        interstitial("shop", "interstitialCachingCompleted shop false 0.0", "interstitialDisplayed shop false",
                "interstitialClosed shop false");
    }

    @Test
    public void tapjoyServesVideos() throws Exception {
        start("tapjoy-app");
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 9.0", "videoAdDisplayed level_end true",
                "videoAdCompleted level_end true", "videoAdGratified level_end true 10.0", "videoAdClosed level_end true");
        // The non-rewarded screen reports the same 9.0 on caching as the rewarded one.
        video("shop", "videoAdCachingCompleted shop false 9.0", "videoAdDisplayed shop false",
                "videoAdCompleted shop false", "videoAdClosed shop false");
    }

    @Test
    public void unityServesVideos() throws Exception {
        start("unity-app");
        // Gratification arrives after closed, so it is the last expected string, and play waits
        // for it before comparing.
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 2.0", "videoAdDisplayed level_end true",
                "videoAdCompleted level_end true", "videoAdClosed level_end true", "videoAdGratified level_end true 2.0");
        // shop is used for the non-rewarded round because level_end is mapped as rewarded only, as
        // the last test shows.
        video("shop", "videoAdCachingCompleted shop false 0.0", "videoAdDisplayed shop false",
                "videoAdCompleted shop false", "videoAdClosed shop false");
    }

    @Test
    public void vungleServesVideos() throws Exception {
        start("vungle-app");
        rewardedVideo("level_end", "videoAdCachingCompleted level_end true 0.0", "videoAdDisplayed level_end true",
                "videoAdCompleted level_end true", "videoAdGratified level_end true 0.0", "videoAdClosed level_end true");
        // level_end serves both kinds for this network, with 0.0 reported on caching each time.
        video("level_end", "videoAdCachingCompleted level_end false 0.0", "videoAdDisplayed level_end false",
                "videoAdCompleted level_end false", "videoAdClosed level_end false");
    }

    @Test
    public void theRewardFlagsOfTheMappingDecide() throws Exception {
        // Unity: a rewarded screen (incent 1) serves no non-rewarded video
        start("unity-app");
        TellalinAds.VideoAd.cacheNonRewarded("level_end");
        app.await("videoAdCachingFailed level_end false");
        // NativeX: a non-incent screen serves no rewarded video
        start("nativex-app");
        TellalinAds.VideoAd.cacheRewarded("shop");
        // The failure string carries true because a rewarded video was asked for.
        app.await("videoAdCachingFailed shop true");
    }
}
