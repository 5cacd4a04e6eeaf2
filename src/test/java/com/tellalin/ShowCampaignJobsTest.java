/*
 * Runs the SDK's own campaign formats end to end under Robolectric: a video with a start card and
 * end card, a VAST video, an HTML interstitial, a VPAID ad, a banner, and a show with nothing
 * cached. Each test caches through TellalinAds, shows the ad, builds the TellalinAdActivity from
 * the intent the SDK started, and then fires the player and WebView callbacks by hand, since
 * nothing plays or loads by itself here. Results are checked in two ways: the delegate's
 * `received` list must match exactly and in order, and the server log must hold the tracker and
 * API requests. The `@Before` method gives every test a freshly reset and started SDK.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.TellalinUserDetails;
import com.tellalin.sdk.session.SessionTracker;
import com.tellalin.sdk.userinterface.presenter.MraidAdController;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.MraidAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Showing the SDK's own campaigns in TellalinAdActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowCampaignJobsTest {

    /**
     * Its mark is taken before the SDK starts, so `server.await` and `requests` only see lines
     * logged during this test, including the start requests.
     */
    private TestSupport server;
    /**
     * The delegate installed by `TestSupport.start`; because tests compare its whole `received`
     * list, any extra or reordered callback fails them.
     */
    private RecordingDelegate app;

    @Before
    public void start() throws Exception {
        // Constructing this resets the SDK's static state, which must happen before `start`
        // configures it again.
        server = new TestSupport();
        // This returns only once the stored key is "campaign-app-key", so every test caches
        // against an SDK that has finished starting.
        app = server.start("campaign-app", TestSupport.activity());
    }

    /** the activity the SDK started, running */
    private static TellalinAdActivity shown() {
        // Takes the next started intent off Robolectric's record, so each call consumes one intent
        // the SDK started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // `setup()` runs the activity through create, start and resume, so its views exist before
        // `find` walks them.
        return Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, or null if there is
     * none. When `text` is given, the type must be a `TextView` subtype such as `Button`, or the
     * cast throws. Because the first match in tree order wins, `find(root, VideoView.class, null)`
     * gives whichever player comes first at the time of the call.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // `getText()` is a CharSequence, so it is turned into a String before it is compared.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** plays the video to the position, as its player reports it */
    private static void playTo(VideoView video, int millis) {
        // The shadow records the new position at once; the looper then moves 300 ms so that any
        // posted progress checks run and see it.
        video.seekTo(millis);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Traces a rewarded video from caching through the start card, quartile trackers, mute, the
     * skip offset, completion with its reward toast, and the end card's click to the store, to the
     * close when the store returns, including a failing tracker.
     */
    @Test
    public void aRewardedVideoPlaysWithItsTrackersAndEndCard() throws Exception {
        TellalinAds.VideoAd.cacheRewarded("intro_video");
        app.await("videoAdCachingCompleted");
        // the same offer cached as non-rewarded keeps the rewarded one's credit apart
        TellalinAds.VideoAd.cacheNonRewarded("intro_video");
        // The " false" in the awaited line tells this second caching apart from the rewarded one
        // that was already received.
        app.await("videoAdCachingCompleted intro_video false");
        TellalinAds.VideoAd.showRewarded("intro_video");
        // `showRewarded` starts the activity through posted work; idling first makes sure the
        // intent exists before `shown()` reads it.
        TestSupport.idle();
        TellalinAdActivity activity = shown();
        View root = activity.findViewById(android.R.id.content);
        // the start card, a video fetched with the campaign, plays for its 3 s before the ad's video
        VideoView card = find(root, VideoView.class, null);
        // The start card plays from a file named as `FileUtils.getFileName` names the card's URL,
        // not from the URL itself.
        assertTrue(shadowOf(card).getVideoPath().endsWith(FileUtils.getFileName("https://vdo.tellalin.com/media/startcard.mp4", "TELLALIN")));
        // 3100 ms is just past the card's 3 s, so the switch to the ad's own video has run.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        VideoView video = find(root, VideoView.class, null);
        ShadowVideoView player = shadowOf(video);
        // The second lookup must give a different VideoView than the card's.
        assertTrue(player.getVideoPath().endsWith(".mp4") && video != card);
        // The duration is set before `onPrepared`. From 20000 ms the quartiles fall at 5000, 10000
        // and 15000 ms, which are the positions `playTo` reaches below for q1, mid and q3.
        player.setDuration(20000);
        // A real MediaPlayer is passed so that its shadow records the volume the Mute and Unmute
        // buttons set.
        MediaPlayer mediaPlayer = new MediaPlayer();
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        // The start tracker must carry the session id current at this point.
        server.await("tracker.example/api/urlTracker/track", "e=start&s=" + SessionTracker.getCurrentSessionId());
        assertTrue(find(root, TextView.class, "Watch to the end for 25 gems").isShown());
        assertTrue(find(root, ImageButton.class, null).getDrawable() != null);
        // After Mute the button is found again as "Unmute", so the label toggles; volume 0 and
        // then 1 shows that both clicks reached the player.
        find(root, Button.class, "Mute").performClick();
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        find(root, Button.class, "Unmute").performClick();
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        // Found once and kept, so the same button is checked at 4000 ms (still GONE) and at 5000
        // ms (VISIBLE): the offset boundary shows it.
        Button skip = find(root, Button.class, "Skip");
        playTo(video, 4000);
        assertEquals(View.GONE, skip.getVisibility());
        playTo(video, 5000);
        assertEquals("the skip offset is 5 s", View.VISIBLE, skip.getVisibility());
        playTo(video, 10000);
        playTo(video, 15000);
        // `server.await` only proves each tracker was sent at some point, not the order.
        server.await("e=q1");
        server.await("e=mid");
        server.await("e=q3");

        // Completion is fired with a null player, so the SDK's handler must not rely on its
        // argument.
        player.getOnCompletionListener().onCompletion(null);
        server.await("e=complete");
        assertEquals("You earned 25 gems", ShadowToast.getTextOfLatestToast());
        ImageView endCard = find(activity.findViewById(android.R.id.content), ImageView.class, null);
        server.await("e=endcard-view");
        endCard.performClick();
        server.await("e=endcard-click");
        // The store is opened for a result; the result at 138 (code 0, no data) is what closes the
        // ad.
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://acme.example/store/castle-quest", store.getDataString());
        // back from the store, the ad closes
        shadowOf(activity).receiveResult(store, 0, null);
        app.await("videoAdClosed");
        // Each line carries the rewarded flag and the amount. The non-rewarded caching reports
        // 0.0, and every callback after the show names the rewarded copy.
        assertEquals(Arrays.asList("videoAdCachingCompleted intro_video true 25.0",
                "videoAdCachingCompleted intro_video false 0.0", "videoAdDisplayed intro_video true",
                "videoAdCompleted intro_video true", "videoAdGratified intro_video true 25.0", "videoAdClosed intro_video true"), app.received);
        server.await("e=close");
        // a tracker that fails is reported through the fallback tracker
        server.await("GET vdo.tellalin.com/api/urlTracker/track", "url=https%3A%2F%2Ftracker.example%2Fbroken%2Fclose", "offer_id=offer-101");
    }

    /**
     * A VAST video is paused and resumed mid-play, then skipped at 7 s. The test checks the skip
     * callbacks and tracker, a feedback request carrying the user details, and that the start
     * events were sent once despite a second prepare.
     */
    @Test
    public void aSkippedVastVideoReportsTheSkipAndItsFeedback() throws Exception {
        // The details are set before caching so that the later feedback request can carry `sex=f`
        // and `age=36`.
        TellalinUserDetails user = new TellalinUserDetails();
        user.setSex("f");
        user.setAge("36");
        TellalinAds.setUserDetails(user);
        TellalinAds.VideoAd.cacheRewarded("vast_video");
        app.await("videoAdCachingCompleted");
        TellalinAds.VideoAd.showRewarded("vast_video");
        TestSupport.idle();
        // The controller is kept, rather than using `shown()`, so the test can pause and resume
        // the activity.
        ActivityController<TellalinAdActivity> shown = Robolectric.buildActivity(TellalinAdActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        View root = shown.get().findViewById(android.R.id.content);
        VideoView video = find(root, VideoView.class, null);
        shadowOf(video).setDuration(20000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The player reaches 5000 ms before the pause; this is the position the SDK has to
        // restore.
        playTo(video, 5000);
        // back from the background the video is prepared again: it goes on where it was, its first events not sent again
        shown.pause();
        // Resetting the player to 0 while paused imitates a player that restarts on resume. The
        // second `onPrepared` must seek back to 5000.
        video.seekTo(0);
        shown.resume();
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(5000, video.getCurrentPosition());
        playTo(video, 7000);
        // The skip comes at 7000 ms, which the feedback reports as `watch_time=7` in whole
        // seconds.
        find(root, Button.class, "Skip").performClick();
        app.await("videoAdClosed");
        assertEquals(Arrays.asList("videoAdCachingCompleted vast_video true 15.0", "videoAdDisplayed vast_video true",
                "videoAdSkipped vast_video true", "videoAdClosed vast_video true"), app.received);
        server.await("e=vast-skip");
        server.await("GET vdo.tellalin.com/api/submitFeedback", "offer_id=offer-303", "reason=skipped", "watch_time=7", "sex=f", "age=36");
        // The counts cover every line since the mark, so exactly one each proves the second
        // prepare sent nothing again.
        assertEquals(1, server.requests("e=impression").size());
        assertEquals(1, server.requests("e=vast-start").size());
    }

    /**
     * An HTML interstitial is loaded with the MRAID script and then displayed. It receives
     * connectivity changes, makes calendar, custom-close and link calls, and on close reports
     * Completed and Gratified.
     */
    @Test
    public void anHtmlInterstitialShowsItsCreativeAndHandlesItsActions() throws Exception {
        // Declares telephony before the show, as the device the tel: link below is opened on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TellalinAds.Interstitial.cacheRewarded("promo");
        app.await("interstitialCachingCompleted");
        TellalinAds.Interstitial.showRewarded("promo");
        TestSupport.idle();
        TellalinAdActivity activity = shown();
        View root = activity.findViewById(android.R.id.content);
        WebView page = find(root, WebView.class, null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("https://acme.example/", loaded.baseUrl);
        assertTrue(loaded.data.contains("window.mraid") && loaded.data.contains("placementType:'interstitial'") && loaded.data.contains("Castle Quest"));
        // Robolectric's WebView loads nothing, so the page finish is fired by hand. The displayed
        // callback and the impression tracker follow it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        app.await("interstitialDisplayed promo true");
        server.await("e=promo-impression");

        // the page hears of the system's connectivity changes
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        // The change reaches the page as JavaScript passed to `loadUrl`, which is why the last
        // loaded URL carries `connectionChange`.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("connectionChange"));
        // its calendar event's ISO dates are kept; it may draw its own close control
        MraidAdView.Bridge bridge = (MraidAdView.Bridge) shadowOf(page).getJavascriptInterface("TellalinMraid");
        bridge.createCalendarEvent("{\"description\":\"League night\",\"start\":\"2026-12-20T18:00:00.000Z\",\"end\":\"2026-12-20T19:00:00.000Z\"}");
        bridge.useCustomClose(true);
        TestSupport.idle();
        // The begin extra must equal the start string's instant in epoch milliseconds. Reading the
        // string as local time would shift it by the zone offset.
        assertEquals(1797789600000L, shadowOf(activity).getNextStartedActivity().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        Button close = find(root, Button.class, "Close");
        // With custom close, the SDK's button is still there but GONE. `performClick` ignores
        // visibility, so 216 can still close the ad through it.
        assertEquals(View.GONE, close.getVisibility());

        // Each scheme must start an activity whose data is exactly the link.
        for (String link : new String[]{"tel:+15550100", "mailto:play@acme.example", "https://acme.example/store/castle-quest"}) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        close.performClick();
        app.await("interstitialClosed");
        // A rewarded interstitial reports Completed and Gratified with 10.0 before Closed.
        assertEquals(Arrays.asList("interstitialCachingCompleted promo true 10.0", "interstitialDisplayed promo true",
                "interstitialCompleted promo true", "interstitialGratified promo true 10.0", "interstitialClosed promo true"), app.received);
        assertTrue(activity.isFinishing());
    }

    /**
     * A VPAID ad runs in a WebView page that loads the ad script. Its events, arriving through a
     * bridge, become trackers and callbacks. It pauses with the activity and, closed by back,
     * unregisters its connectivity receiver.
     */
    @Test
    public void aVpaidAdIsDrivenByItsPageAndReportsItsEvents() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The background URL is stored before caching so that `vpaid.background()` can return it.
        TellalinStorage.getStore(context).setVpaidBackgroundImage("https://vdo.tellalin.com/media/vpaid-bg.png");
        TellalinAds.VideoAd.cacheRewarded("vpaid_video");
        app.await("videoAdCachingCompleted");
        TellalinAds.VideoAd.showRewarded("vpaid_video");
        TestSupport.idle();
        ActivityController<TellalinAdActivity> shown = Robolectric.buildActivity(TellalinAdActivity.class,
                shadowOf(context).getNextStartedActivity()).setup();
        WebView page = find(shown.get().findViewById(android.R.id.content), WebView.class, null);
        String loaded = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(loaded.contains("<script src=\"https://vdo.tellalin.com/media/vpaid-ad.js\">")
                && loaded.contains("getVPAIDAd()") && loaded.contains("ad.startAd()"));
        MraidAdController.VpaidBridge vpaid = (MraidAdController.VpaidBridge) shadowOf(page).getJavascriptInterface("TellalinVpaid");
        assertEquals("https://vdo.tellalin.com/media/vpaid-bg.png", vpaid.background());
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");

        // The events are sent in VPAID order with empty data; each maps to one vpaid-* tracker
        // awaited below.
        for (String event : new String[]{"AdImpression", "AdVideoStart", "AdVideoComplete"}) {
            vpaid.event(event, "");
        }
        // The click-through carries the store URL that is then opened for a result.
        vpaid.event("AdClickThru", "https://acme.example/store/dragon-run");
        TestSupport.idle();
        assertEquals("https://acme.example/store/dragon-run", shadowOf(shown.get()).getNextStartedActivityForResult().intent.getDataString());
        server.await("e=vpaid-impression");
        server.await("e=vpaid-start");
        server.await("e=vpaid-complete");

        // paused with its activity; closed by back, it lets go of the system's broadcasts
        shown.pause();
        assertTrue(shadowOf(page).wasOnPauseCalled());
        // Exactly one connectivity receiver exists while the ad is shown, so the 0 after closing
        // shows it was removed.
        assertEquals(1, shadowOf(context).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        shown.get().onBackPressed();
        app.await("videoAdClosed");
        assertEquals(0, shadowOf(context).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // Gratified is still sent for an amount of 0.0.
        assertEquals(Arrays.asList("videoAdCachingCompleted vpaid_video true 0.0", "videoAdDisplayed vpaid_video true",
                "videoAdCompleted vpaid_video true", "videoAdGratified vpaid_video true 0.0", "videoAdClosed vpaid_video true"), app.received);
    }

    /**
     * A banner of the SDK's own is loaded inline with auto-refresh. The test checks its fetch
     * parameters and page, that there is no refresh at 29 s, and a new fetch and WebView at 30 s.
     */
    @Test
    public void anOwnBannerShowsItsCreativeAndRefreshesAtItsRate() throws Exception {
        TellalinBannerView container = new TellalinBannerView(TestSupport.activity());
        // Auto-refresh is set before loading so that the first load schedules the refresh.
        TellalinAds.Banner.shouldAutoRefresh(true);
        TellalinAds.Banner.loadBanner("home_banner", container);
        app.await("bannerLoaded home_banner");
        server.await("GET vdo.tellalin.com/api/campaign/fetch", "screen=home_banner", "ad_format=3");
        WebView first = find(container, WebView.class, null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(first).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("placementType:'inline'") && loaded.data.contains("Castle Quest"));
        assertEquals("https://vdo.tellalin.com/", loaded.baseUrl);

        // The looper moves 29 s and 300 ms of real time pass, so any refresh fetch would have time
        // to reach the server; there is still just the one request.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(1, server.requests("screen=home_banner").size());
        // One more second makes 30 s. Two received callbacks means the second `bannerLoaded`
        // arrived, along with a second fetch and a replacement WebView.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.until(() -> app.received.size() == 2);
        assertEquals(2, server.requests("screen=home_banner").size());
        assertTrue(find(container, WebView.class, null) != first);
    }

    @Test
    public void nothingCachedFailsToShow() throws Exception {
        TellalinAds.VideoAd.showRewarded("intro_video");
        app.await("videoAdFailedToShow intro_video true");
    }
}
