package com.tellalin;

import android.app.Activity;

import com.tellalin.igaservice.IGAServiceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-game branding through the provider the app hands to TellalinAds.InGameAd.
 */
@RunWith(RobolectricTestRunner.class)
public class InGameAdJobsTest {

    private static final String BOARD = "https://vdo.tellalin.com/api/campaign/fetch?screen=lobby_board";

    private Activity activity;
    private TestSupport server;
    private RecordingDelegate app;

    @Before
    public void start() throws Exception {
        activity = TestSupport.activity();
        server = new TestSupport();
        app = server.start("campaign-app", activity);
        TellalinAds.InGameAd.setIGAServiceProvider(new IGAServiceProvider(activity));
    }

    @Test
    public void theBrandingAssetsAreFetched() throws Exception {
        TellalinAds.InGameAd.fetchAssets(BOARD);
        app.await("igaAssetsReady offer-404 image");
        app.await("igaAssetsReady offer-404 icon");
        server.await("GET vdo.tellalin.com/media/board-icon.png");

        TellalinAds.InGameAd.fetchAssets("https://vdo.tellalin.com/api/campaign/fetch?screen=broken_board");
        app.await("igaAssetsFailed offer-404 icon");

        String none = "https://vdo.tellalin.com/api/campaign/fetch?screen=no_board";
        TellalinAds.InGameAd.fetchAssets(none);
        app.await("igaAssetsFailed " + none + " image");
    }

    @Test
    public void aFeaturedUnitClickHitsItsTracker() throws Exception {
        TellalinAds.InGameAd.fetchAssets(BOARD);
        app.await("igaAssetsReady offer-404 image");
        TellalinAds.InGameAd.trackFUClick(2, "com.acme.castle");
        server.await("GET tracker.example/api/urlTracker/track", "e=fu2", "rank=2", "app_id=com.acme.castle");
    }

    @Test
    public void theGamesDataIsSentWithTheSession() throws Exception {
        TellalinAds.InGameAd.updateIGAData("{\"boards_seen\":3}");
        server = new TestSupport();
        TellalinAds.setTellalinConfig("campaign-app", "", activity);
        server.await("POST vdo.tellalin.com/api/igaTracker/track", "session_time=", "stat={\"boards_seen\":3}");
    }
}
