/*
 * Robolectric tests for the full-screen ad activity: card link handling and card timers, the skip
 * confirmation on rewarded video, and reward timing with the server's back-button flag. Each test
 * builds TellalinAdActivity from an intent, either made by hand or the one the SDK started after
 * showRewarded. Playback is driven by faking the VideoView's duration, its prepared callback and
 * its position, then moving the main looper's clock forward. Events are checked against the
 * RecordingDelegate's strings of callback name, campaign id, reward flag and amount.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.CampaignFactory;
import com.tellalin.sdk.models.adcampaign.DefaultAdCampaign;
import com.tellalin.sdk.models.adcampaign.EmptyAdCard;
import com.tellalin.sdk.userinterface.presenter.CardConstants;
import com.tellalin.sdk.userinterface.presenter.ImageCardPresenter;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The rules the ad activity and its cards follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPresentationRulesTest {

    @Test
    public void aCardClickActsByTheLinksSchemeAndTheCardEndsWithItsTimer() throws Exception {
        // The instance is thrown away; only constructing it matters here.
        new TestSupport();
        // The cast requires the factory to return a DefaultAdCampaign for this argument.
        DefaultAdCampaign campaign = (DefaultAdCampaign) CampaignFactory.create(2);
        campaign.setInterstitialCreative("<html></html>");
        Intent show = new Intent(RuntimeEnvironment.getApplication(), TellalinAdActivity.class).putExtra("campaign", campaign)
                .putExtra("config", AdConfig.createWith("cards", false, AdFormat.INTERSTITIAL))
                .putExtra("network", new AdNetworkInfo(new JSONObject().put("network_id", "1")));
        TellalinAdActivity activity = Robolectric.buildActivity(TellalinAdActivity.class, show).setup().get();
        EmptyAdCard card = new EmptyAdCard();
        card.setUrl("https://vdo.tellalin.com/media/end.png");
        card.setDuration(3);
        ImageCardPresenter presenter = new ImageCardPresenter(activity, card, CardConstants.CardType.AD_TYPE_END_CARD);
        presenter.show();

        String[][] links = {{"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"}, {"sms://+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"mailto:play@acme.example", Intent.ACTION_SENDTO, "mailto:play@acme.example"},
                {"https://acme.example", Intent.ACTION_VIEW, "https://acme.example"}};
        for (String[] link : links) {
            presenter.handleClick(link[0], CardConstants.CardType.AD_TYPE_END_CARD);
            // Each click must start one activity, which is taken off the queue here, so the next
            // check sees only its own intent.
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // an intent: link that no app takes starts nothing
        presenter.handleClick("intent://castle#Intent;scheme=castle;package=com.acme.castle;end", CardConstants.CardType.AD_TYPE_END_CARD);
        // Null means nothing was started, since the loop above emptied the queue.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // the timer was stopped by the actions; restarted, the card closes the ad after its duration
        presenter.startTimer(3000);
        // 2900 ms is just short of the 3000 ms timer, so the ad is still open; 200 ms more passes
        // 3000 and the timer finishes the activity.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skippingARewardedVideoAsksFirst() throws Exception {
        // Starts the SDK with a test activity and keeps the delegate that records callbacks.
        RecordingDelegate app = new TestSupport().start("campaign-app", TestSupport.activity());
        TellalinAds.VideoAd.cacheRewarded("intro_video");
        // Waits for the recorded caching callback before showing.
        app.await("videoAdCachingCompleted");
        TellalinAds.VideoAd.showRewarded("intro_video");
        TestSupport.idle();
        // The SDK started the ad activity from the application; the test builds it from that
        // intent so it can drive it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TellalinAdActivity activity = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        // Lets the work the activity posts within the first 3100 ms run before the views are read.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // Expected layout: the content root's first child holds the VideoView at 0 and a controls
        // group at 1, whose first child is the skip button.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(0);
        // A 20000 ms duration with a seek to 6000 ms puts playback 6 s into a 20 s video before
        // the skip is clicked.
        shadowOf(video).setDuration(20000);
        // The prepared listener is fired directly, since no media loads under Robolectric.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        video.seekTo(6000);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View skip = ((ViewGroup) root.getChildAt(1)).getChildAt(0);

        skip.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Skip and lose your reward?", shadowOf(confirm).getMessage().toString());
        // Declining keeps the ad playing, so no skipped callback is recorded.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(app.received.contains("videoAdSkipped intro_video true"));
        // Second try, confirmed this time: the skip must be reported with reward flag true.
        skip.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await("videoAdSkipped intro_video true");
    }

    @Test
    public void theRewardComesAtItsTimeAndBackFollowsTheServersFlag() throws Exception {
        RecordingDelegate app = new TestSupport().start("campaign-app", TestSupport.activity());
        TellalinAds.VideoAd.cacheRewarded("reward_video");
        app.await("videoAdCachingCompleted");
        TellalinAds.VideoAd.showRewarded("reward_video");
        TestSupport.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TellalinAdActivity activity = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadowOf(video).setDuration(20000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // 4900 ms is before the reward point and 5000 ms reaches it, so the 25.0 grant appears
        // only after the second seek.
        video.seekTo(4900);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(app.received.contains("videoAdGratified reward_video true 25.0"));
        video.seekTo(5000);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(app.received.contains("videoAdGratified reward_video true 25.0"));
        // The toast shows the amount as a whole number, 25, while the callback carries 25.0.
        assertEquals("You earned 25 gems", ShadowToast.getTextOfLatestToast());

        // the server disabled back while the ad plays; allowed, back ends it as skipped
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Flag 0 lifts the block, so the next back press finishes the ad.
        TellalinStorage.getStore(activity).setBackDisableFlag(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        app.await("videoAdClosed");
        // The full order is fixed: caching, display, reward, the skip caused by back, then close;
        // no completed event appears, since playback never reached its end.
        assertEquals(java.util.Arrays.asList("videoAdCachingCompleted reward_video true 25.0", "videoAdDisplayed reward_video true",
                "videoAdGratified reward_video true 25.0", "videoAdSkipped reward_video true", "videoAdClosed reward_video true"), app.received);
    }
}
