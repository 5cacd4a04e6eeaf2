/*
 * Tests in-game branding. An IGAServiceProvider is registered with TellalinAds.InGameAd before any
 * fetch. fetchAssets then downloads a board campaign's image and icon and reports each asset type
 * to the delegate, either ready or failed. The tests also cover the featured-unit click tracker
 * and the game data that is posted with the session when the SDK starts again.
 */
package com.tellalin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;

import com.tellalin.igaservice.IGAServiceProvider;
import com.tellalin.sdk.net.SendIgaAnalyticsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-game branding through the provider the app hands to TellalinAds.InGameAd.
 */
@RunWith(RobolectricTestRunner.class)
public class InGameAdJobsTest {

    /**
     * This screen's campaign has a readable image and icon. The broken_board and no_board screens
     * are the failing cases.
     */
    private static final String BOARD = "https://vdo.tellalin.com/api/campaign/fetch?screen=lobby_board";

    private Activity activity;
    private TestSupport server;
    private RecordingDelegate app;
    private IGAServiceProvider provider;

    @Before
    public void start() throws Exception {
        activity = TestSupport.activity();
        server = new TestSupport();
        app = server.start("campaign-app", activity);
        // The provider must be set before fetchAssets; the image file is later read back from it
        // with getAssetFile.
        provider = new IGAServiceProvider(activity);
        TellalinAds.InGameAd.setIGAServiceProvider(provider);
    }

    @Test
    public void theBrandingAssetsAreFetched() throws Exception {
        TellalinAds.InGameAd.fetchAssets(BOARD);
        // Callbacks name the campaign's offer id and one asset type, so a single fetch yields one
        // line per asset.
        app.await("igaAssetsReady offer-404 image");
        app.await("igaAssetsReady offer-404 icon");
        server.await("GET vdo.tellalin.com/media/board-icon.png");
        assertTrue(provider.getAssetFile("image").length() > 0);

        TellalinAds.InGameAd.fetchAssets("https://vdo.tellalin.com/api/campaign/fetch?screen=broken_board");
        // Only the icon of the broken board fails, and it is still reported under the campaign's
        // offer id.
        app.await("igaAssetsFailed offer-404 icon");

        String none = "https://vdo.tellalin.com/api/campaign/fetch?screen=no_board";
        TellalinAds.InGameAd.fetchAssets(none);
        // With no campaign there is no offer id, so the failure is reported under the requested
        // URL itself.
        app.await("igaAssetsFailed " + none + " image");

        // without a delegate nothing is told
        TellalinAds.InGameAd.setDelegate(null);
        app.received.clear();
        TellalinAds.InGameAd.fetchAssets(none);
        // The no_board screen was already fetched once above, so two requests mean this second
        // fetch has gone out. The sleep and idle then give any callback time to arrive before the
        // empty check.
        TestSupport.until(() -> server.requests("screen=no_board").size() == 2);
        Thread.sleep(300);
        TestSupport.idle();
        assertTrue(app.received.isEmpty());
    }

    @Test
    public void aFeaturedUnitClickHitsItsTracker() throws Exception {
        TellalinAds.InGameAd.fetchAssets(BOARD);
        app.await("igaAssetsReady offer-404 image");
        // A rank of 2 is sent as e=fu2 and rank=2, together with the app id passed in.
        TellalinAds.InGameAd.trackFUClick(2, "com.acme.castle");
        server.await("GET tracker.example/api/urlTracker/track", "e=fu2", "rank=2", "app_id=com.acme.castle");
    }

    @Test
    public void theGamesDataIsSentWithTheSession() throws Exception {
        TellalinAds.InGameAd.updateIGAData("{\"boards_seen\":3}");
        // A fresh server is used so that this await only sees the requests sent by the restart
        // that follows. The data from updateIGAData is sent with that session.
        server = new TestSupport();
        TellalinAds.setTellalinConfig("campaign-app", "", activity);
        server.await("POST vdo.tellalin.com/api/igaTracker/track", "session_time=", "stat={\"boards_seen\":3}");

        // a task started through AsyncTask's own entry point sends as well
        new SendIgaAnalyticsTask(activity, "{\"boards_seen\":4}", 60000, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        server.await("POST vdo.tellalin.com/api/igaTracker/track", "stat={\"boards_seen\":4}");
    }
}
