/*
 * Tests that the SDK's own campaign adapter fetches, parses and caches video and interstitial
 * campaigns. Each test checks three things: what the app delegate is told, which requests reach
 * the test server, and what ends up in the offer table, the cache directory and the shared
 * preferences. start() runs before every test and gives it a fresh TestSupport server and the
 * RecordingDelegate that server.start returns. Each await runs until the expected callback line or
 * request shows up.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.tellalin.app.pokktsdk.util.CampaignCache;
import com.tellalin.app.pokktsdk.util.DatabaseHelper;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The SDK's own campaigns, fetched, parsed and cached through its own adapter from TellalinAds.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {

    private Activity activity;
    /**
     * Records the requests the SDK sends. The server.await calls below match a request by its host
     * and path and then by each query fragment given.
     */
    private TestSupport server;
    private RecordingDelegate app;

    @Before
    public void start() throws Exception {
        activity = TestSupport.activity();
        server = new TestSupport();
        app = server.start("campaign-app", activity);
    }

    /** the offer row's video file, or null without a row */
    private String offerVideo(String offerId) {
        // A new helper is opened for each lookup and closed in finally, so the connection is
        // released even when the query throws.
        DatabaseHelper database = new DatabaseHelper(activity);
        database.open();
        try (Cursor row = database.query("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null)) {
            // Column 4 holds the local video path, the fifth value passed to insert in the expiry
            // test, as its assertion on offer-2 shows.
            return row.moveToFirst() ? row.getString(4) : null;
        } finally {
            database.close();
        }
    }

    @Test
    public void aJsonVideoCampaignIsCachedWithItsVideo() throws Exception {
        TellalinAds.VideoAd.cacheRewarded("intro_video");
        app.await("videoAdCachingCompleted intro_video true 25.0");
        // With nothing cached yet, the first fetch for a screen carries offer_ids=0. It also
        // carries incent=1 and ad_format=1 for a rewarded video.
        server.await("GET vdo.tellalin.com/api/campaign/fetch", "screen=intro_video", "incent=1", "ad_format=1", "offer_ids=0");
        // If no row was saved, offerVideo returns null and new File(null) throws, so a missing
        // offer also fails here.
        assertTrue(new File(offerVideo("offer-101")).length() > 0);
        TellalinAds.VideoAd.checkAdAvailability("intro_video", true);
        app.await("videoAdAvailabilityStatus intro_video true true");

        // the cached offer goes with the next request; a non-rewarded one has no credit
        TellalinAds.VideoAd.cacheNonRewarded("intro_video");
        app.await("videoAdCachingCompleted intro_video false 0.0");
        server.await("/api/campaign/fetch", "incent=0", "offer_ids=offer-101");
    }

    @Test
    public void aVastVideoCampaignIsCachedWithItsVideoAndAnalytics() throws Exception {
        TellalinAds.VideoAd.cacheRewarded("vast_video");
        app.await("videoAdCachingCompleted vast_video true 15.0");
        assertTrue(new File(offerVideo("offer-303")).length() > 0);
        // The parsed campaign is looked up by screen, reward flag and format, the same key the
        // rewarded cache call used.
        AdCampaign campaign = CampaignCache.get(AdConfig.createWith("vast_video", true, AdFormat.VIDEO));
        assertEquals(7, campaign.getSkip());
        assertEquals("vast_video", campaign.getMoatAdIds().get("level1"));
        assertEquals("cs-2", campaign.getComScoreInfo().getCampaignId());
        // The Nielsen tag values come from the VAST campaign's analytics, and the tag is sent as
        // part of caching.
        server.await("GET tracker.example/api/nielsen/tag", "ci=client-4", "ca=camp-5", "cr=cr-6", "pc=pl-7");
    }

    @Test
    public void anInterstitialCampaignIsCached() throws Exception {
        TellalinAds.Interstitial.cacheRewarded("promo");
        app.await("interstitialCachingCompleted promo true 10.0");
        TellalinAds.Interstitial.cacheNonRewarded("promo");
        app.await("interstitialCachingCompleted promo false 0.0");
        // The non-rewarded interstitial is stored under its own key (incent false) and keeps the
        // creative markup that the answer carries.
        assertTrue(CampaignCache.get(AdConfig.createWith("promo", false, AdFormat.INTERSTITIAL)).getInterstitialCreative().contains("Castle Quest"));
    }

    @Test
    public void aScreenWithoutACampaignFails() throws Exception {
        TellalinAds.VideoAd.cacheRewarded("nothing_here");
        // The server has no campaign for this screen, so caching fails and a later availability
        // check answers false.
        app.await("videoAdCachingFailed nothing_here true");
        TellalinAds.VideoAd.checkAdAvailability("nothing_here", true);
        app.await("videoAdAvailabilityStatus nothing_here true false");
    }

    @Test
    public void theAnswersSettingsAreStoredAndExpiredOffersDropped() throws Exception {
        File old = new File(activity.getCacheDir(), "old.mp4");
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        DatabaseHelper database = new DatabaseHelper(activity);
        database.open();
        // The second value of this row is 1, far below the three rows added next. This row also
        // points at a real file, which the test expects deleted along with the row.
        database.insert("tbl_offer", 1, new String[]{"old-offer-9", "1", "4", "https://vdo.tellalin.com/media/old.mp4", old.getPath(), null});
        // three offers already cached, the limit the answer sets
        for (int i = 1; i <= 3; i++) {
            // These paths point to files that were never written. Only offer-2's path is later
            // checked to survive unchanged.
            database.insert("tbl_offer", 1, new String[]{"offer-" + i, "176580000000" + i, "4", "https://vdo.tellalin.com/media/" + i + ".mp4", old.getPath() + i, null});
        }
        database.close();

        TellalinAds.VideoAd.cacheRewarded("intro_video");
        app.await("videoAdCachingCompleted intro_video true 25.0");
        assertEquals(null, offerVideo("old-offer-9"));
        assertFalse(old.exists());
        assertEquals("the oldest gives way to the fourth", null, offerVideo("offer-1"));
        assertEquals(old.getPath() + 2, offerVideo("offer-2"));
        // Settings from the campaign answer land in the tellalin_storage preferences, and the HTTP
        // timeout lands in TellalinStorage.
        SharedPreferences settings = activity.getSharedPreferences("tellalin_storage", Context.MODE_PRIVATE);
        assertEquals("Skip and lose your reward?", settings.getString("skip_confirm_message", null));
        assertEquals("Keep watching", settings.getString("skip_confirm_no_label", null));
        assertEquals(1, settings.getInt("show_mute", 0));
        assertEquals(20, TellalinStorage.getStore(activity).getHttpRequestsTimeout());
    }
}
