/*
 * Gives every adapter test one shared harness. start builds and sets up an activity through
 * Robolectric and passes it, with an app id, to TestSupport, which returns the RecordingDelegate
 * that collects callback strings. play, twoBannersAtOnce and banner then drive TellalinAds, wait
 * on those strings and compare them. start must run before any other helper, because each of them
 * reads activity and app.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.sdk.banners.TellalinBannerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Runs one network, listed alone by the server (after an entry with invalid custom data), through
 * TellalinAds.
 */
public abstract class AdapterTestBase {

    /** the app's own activity */
    public static class GameActivity extends Activity {
    }

    /**
     * Kept so a test can drive the activity's lifecycle later, for example pausing, stopping and
     * destroying it to see what happens to a placed banner.
     */
    protected ActivityController<GameActivity> shown;
    protected Activity activity;
    protected RecordingDelegate app;

    protected void start(String appId) throws Exception {
        shown = Robolectric.buildActivity(GameActivity.class).setup();
        activity = shown.get();
        app = new TestSupport().start(appId, activity);
    }

    /**
     * Caches, shows once the cache answered, and checks every callback the app received.
     */
    protected void play(Runnable cache, Runnable show, String... expected) throws Exception {
        // Cleared first so that the final comparison sees only this round's callbacks, and none
        // left by start or by an earlier play.
        app.received.clear();
        cache.run();
        // The first expected string is the caching answer, and show runs only after it arrives, so
        // showing never races an unfinished cache.
        app.await(expected[0]);
        show.run();
        app.await(expected[expected.length - 1]);
        TestSupport.idle();
        // The comparison is exact in order and length, so an extra, missing or reordered callback
        // fails the test.
        assertEquals(Arrays.asList(expected), app.received);
    }

    /**
     * Two banners loaded together each get their own answer and their own view.
     */
    protected void twoBannersAtOnce() throws Exception {
        TellalinBannerView home = new TellalinBannerView(activity);
        TellalinBannerView shop = new TellalinBannerView(activity);
        // Both loads are issued before either one is awaited, so the two requests are in flight at
        // the same time.
        TellalinAds.Banner.loadBanner("home_banner", home);
        TellalinAds.Banner.loadBanner("shop", shop);
        app.await("bannerLoaded home_banner");
        app.await("bannerLoaded shop");
        // Each container must hold a child view, which shows that each banner was placed in its
        // own container and not in the other.
        assertTrue(home.getChildCount() > 0 && shop.getChildCount() > 0);
    }

    /**
     * Loads one banner into a fresh container, waits for its loaded callback, checks that a view
     * was placed, and returns the container so a test can inspect it further.
     */
    protected TellalinBannerView banner(String bannerId) throws Exception {
        TellalinBannerView container = new TellalinBannerView(activity);
        TellalinAds.Banner.loadBanner(bannerId, container);
        app.await("bannerLoaded " + bannerId);
        assertTrue(container.getChildCount() > 0);
        return container;
    }

}
