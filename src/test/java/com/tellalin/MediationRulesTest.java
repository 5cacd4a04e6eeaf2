/*
 * Tests two mediation rules using ScriptedNetwork adapters under the scripted-app configuration.
 * The first rule is that a network that never answers a cache or banner request is given up on
 * after ten seconds and the next network is tried. The second is that a second close from a
 * network does not reach the delegate.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;

import com.tellalin.sdk.banners.TellalinBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest {

    @Test
    public void aSilentNetworkTimesOutAndASecondCloseIsNotReported() throws Exception {
        // timedOut is static and survives across tests, so it is emptied before this one records
        // into it.
        ScriptedNetwork.timedOut.clear();
        RecordingDelegate app = new TestSupport().start("scripted-app", TestSupport.activity());

        TellalinAds.VideoAd.cacheRewarded("bonus");
        // At nine seconds the silent network is still pending and nothing is reported. The tenth
        // second triggers its timeout, and the filling network then answers with its fixed credit
        // of 7.0.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(Collections.emptyList(), app.received);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("Silent bonus"), ScriptedNetwork.timedOut);
        assertEquals(Collections.singletonList("videoAdCachingCompleted bonus true 7.0"), app.received);

        TellalinAds.VideoAd.showRewarded("bonus");
        // ScriptedNetwork closes a shown ad twice, yet only one videoAdClosed appears.
        TestSupport.idle();
        assertEquals(Arrays.asList("videoAdCachingCompleted bonus true 7.0", "videoAdDisplayed bonus true",
                "videoAdClosed bonus true"), app.received);

        // a banner load is given up the same way
        app.received.clear();
        TellalinAds.Banner.loadBanner("footer", new TellalinBannerView(TestSupport.activity()));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(Collections.emptyList(), app.received);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The earlier entry stays because the list is not cleared between the two parts.
        assertEquals(Arrays.asList("Silent bonus", "Silent footer"), ScriptedNetwork.timedOut);
        assertEquals(Collections.singletonList("bannerLoaded footer"), app.received);
    }
}
