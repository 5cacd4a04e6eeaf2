/*
 * Runs one full-screen ad from its intent extras until it closes. onCreate picks the path: an HTML
 * creative goes through MraidAdController; otherwise a start card is shown if the campaign has
 * one; otherwise the video plays. Video playback posts a 250 ms progress loop that sends the
 * quartile trackers, shows the skip button and grants the reward at the campaign's times.
 * Completion, skip or back lead to the end card or to closeAd. The flags started, played and
 * closed make the impression and the close happen at most once, however many paths reach them.
 */
package com.tellalin.sdk.userinterface.presenter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalin.app.pokktsdk.callbacks.TaskCallback;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.model.TaskResult;
import com.tellalin.app.pokktsdk.tasks.SendExtraActionTrackerTask;
import com.tellalin.app.pokktsdk.util.AdDatabaseHelper;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.PlaybackEventParams;
import com.tellalin.sdk.models.TellalinUserDetails;
import com.tellalin.sdk.models.VideoExtraAction;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.SendAdFeedbackTask;
import com.tellalin.sdk.net.SendTrackerTask;
import com.tellalin.sdk.userinterface.presenter.CardConstants;
import com.tellalin.sdk.userinterface.presenter.ImageCardPresenter;
import com.tellalin.sdk.userinterface.presenter.MraidAdController;
import com.tellalin.sdk.utils.AppInfo;
import com.tellalin.sdk.utils.ToastHelper;

import java.io.File;
import java.util.List;

/**
 * Shows a Tellalin campaign (extras "campaign", "config" and "network"): an HTML or VPAID one
 * through MRAID, a video one in a VideoView with its trackers, skip control, extra actions and end
 * card. Every event goes to AdManager as an adapter's do.
 */
public class TellalinAdActivity extends Activity {

    /**
     * Indexed by how many quartiles have already been sent: 0 gives the first quartile, 1 the mid
     * point, 2 the third quartile; completion is tracked separately.
     */
    private static final TellalinEvents[] QUARTILES = {TellalinEvents.VIDEO_EVENT_FIRST_QUARTILE,
            TellalinEvents.VIDEO_EVENT_MID_POINT, TellalinEvents.VIDEO_EVENT_THIRD_QUARTILE};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdCampaign adCampaign;
    private AdConfig config;
    private AdNetworkInfo network;
    private FrameLayout root;
    private VideoView video;
    private MediaPlayer player;
    private MraidAdController mraid;
    private Button skip;
    /**
     * Count of quartile events sent so far, from 0 to 3; it only grows, so each quartile is
     * tracked once.
     */
    private int quartiles;
    /** where the video was when the activity paused; it goes on from there when prepared again */
    private int resumeAt;
    /**
     * started guards the impression and start events across re-preparation and VPAID events.
     * played stops the progress loop and changes what back and a return from a click do.
     * onStartCard is true only while the start card is shown, so only that card leads into the
     * video.
     */
    private boolean started;
    private boolean muted;
    private boolean onStartCard;
    private boolean played;
    /**
     * Makes closeAd send its trackers and finish only once.
     */
    private boolean closed;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            int position = video.getCurrentPosition();
            int duration = video.getDuration();
            // A loop rather than an if, so a poll that jumps past several boundaries sends each
            // missed quartile in order. Example: with duration 20000 ms, position 10500 ms and
            // none sent yet, it sends the first quartile (5000) and the mid point (10000), then
            // stops at 15000.
            while (duration > 0 && quartiles < 3 && position >= duration * (quartiles + 1) / 4) {
                track(QUARTILES[quartiles++]);
            }
            // Skip and gratification times are whole seconds in the campaign and are compared with
            // milliseconds; a value of zero or less turns the check off.
            if (adCampaign.getSkip() > 0 && position >= adCampaign.getSkip() * 1000) {
                skip.setVisibility(View.VISIBLE);
            }
            if (adCampaign.getGratificationTime() > 0 && position >= adCampaign.getGratificationTime() * 1000) {
                // gratify checks the campaign's gratified flag, so later polls past this point
                // have no further effect.
                gratify();
            }
            // Polling repeats every 250 ms until completion or skip sets played; closeAd also
            // removes the pending run.
            if (!played) {
                handler.postDelayed(this, 250);
            }
        }
    };

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // adCampaign is used straight away, so the launching intent must carry it.
        adCampaign = (AdCampaign) getIntent().getSerializableExtra("campaign");
        config = (AdConfig) getIntent().getSerializableExtra("config");
        network = (AdNetworkInfo) getIntent().getSerializableExtra("network");
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        AdDatabaseHelper.markOfferUsed(this, adCampaign);

        // A VPAID campaign's creative comes from the context-taking overload. A null or empty
        // result selects the card or video path.
        String html = adCampaign.isVPAIDAd() ? adCampaign.getInterstitialCreative(this) : adCampaign.getInterstitialCreative();
        if (StringUtils.isNotEmpty(html)) {
            mraid = new MraidAdController(this, root, html, adCampaign.getInterstitialBaseUrl());
        } else if (showCard(1, CardConstants.CardType.AD_TYPE_START_CARD)) {
            onStartCard = true;
        } else {
            playVideo();
        }
    }

    private void track(TellalinEvents event) {
        // Trackers are looked up by the event's description. A campaign with no trackers, or none
        // for that event, sends nothing; each URL gets its own task.
        List<String> urls = adCampaign.getTrackers() != null ? adCampaign.getTrackers().get(event.getDescription()) : null;
        if (urls != null) {
            for (String url : urls) {
                new SendTrackerTask(getApplicationContext(), url, adCampaign.getOfferId()).execute();
            }
        }
    }

    private void playVideo() {
        // Removes any start card before the video is added full screen.
        root.removeAllViews();
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        try {
            video.setVideoPath(adCampaign.getVideoUrl(this, null, null));
        } catch (Exception e) {
            Logger.printStackTrace("no video to play", e);
            closeAd();
            return;
        }
        // prepared again whenever its surface comes back: the show's first events are sent once
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player = mp;
                // Each prepare may hand over a different player, so the stored mute state is
                // applied to it.
                setMuted(muted);
                if (started) {
                    // On re-preparation the video seeks to resumeAt before start, so it goes on
                    // from where onPause left it.
                    video.seekTo(resumeAt);
                } else {
                    started = true;
                    track(TellalinEvents.VIDEO_EVENT_IMPRESSION);
                    track(TellalinEvents.VIDEO_EVENT_START);
                    AdManager.getInstance().adDisplayed(config, network);
                }
                video.start();
                // Removing before posting keeps a single progress loop running even when
                // preparation happens more than once.
                handler.removeCallbacks(progress);
                handler.post(progress);
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                closeAd();
                // Returning true marks the error as handled, so VideoView does not also call the
                // completion listener.
                return true;
            }
        });
        video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only lifting the finger counts, and only when the campaign has a click URL; the
                // touch is consumed either way.
                if (event.getAction() == MotionEvent.ACTION_UP && StringUtils.isNotEmpty(adCampaign.getVideoClickUrl())) {
                    track(TellalinEvents.VIDEO_EVENT_CLICK);
                    open(adCampaign.getVideoClickUrl());
                }
                return true;
            }
        });

        TellalinStorage store = TellalinStorage.getStore(this);
        skip = button("Skip");
        // Hidden until the progress loop reaches the campaign's skip time.
        skip.setVisibility(View.GONE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipPressed();
            }
        });
        LinearLayout controls = new LinearLayout(this);
        controls.addView(skip);
        // A server value of 1 adds a mute toggle whose label names the next action.
        if (store.getShowMute() == 1) {
            final Button mute = button("Mute");
            mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMuted(!muted);
                    mute.setText(muted ? "Unmute" : "Mute");
                }
            });
            controls.addView(mute);
        }
        if (adCampaign.getVideoExtraActions() != null) {
            for (final VideoExtraAction action : adCampaign.getVideoExtraActions()) {
                View button = extraActionButton(action);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        extraAction(action);
                    }
                });
                controls.addView(button);
            }
        }
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Rewarded placements can show the server's incentive message along the bottom.
        if (config.isRewarded && StringUtils.isNotEmpty(store.getIncentMessage())) {
            TextView incentMessage = new TextView(this);
            incentMessage.setText(store.getIncentMessage());
            incentMessage.setTextColor(Color.WHITE);
            root.addView(incentMessage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            // Sets the volume to 0 or full on both channels. Before the player is prepared only
            // the flag is stored, and onPrepared applies it.
            player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        }
    }

    /**
     * The action's icon when it was fetched with the campaign's media, else a label.
     */
    private View extraActionButton(VideoExtraAction action) {
        try {
            // resolveUrl gives a local path. When the file is absent or resolution throws, a text
            // button is used instead.
            File icon = new File(action.resolveUrl(this, null, null));
            if (icon.exists()) {
                ImageButton button = new ImageButton(this);
                button.setImageBitmap(BitmapFactory.decodeFile(icon.getPath()));
                button.setBackgroundColor(Color.TRANSPARENT);
                return button;
            }
        } catch (TellalinException e) {
            Logger.i("extra action without an icon");
        }
        return button("Learn more");
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.argb(160, 0, 0, 0));
        return button;
    }

    private void open(String url) {
        try {
            // Started for a result so that onActivityResult runs when the user returns, and that
            // decides whether the ad closes or goes on; the request code is not checked.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 100);
        } catch (Exception e) {
            // When no app handles the URL, the failure is only logged and the ad stays as it is.
            Logger.printStackTrace("no app opens " + url, e);
        }
    }

    private void extraAction(VideoExtraAction action) {
        // The action's value is opened and its trackers are sent whether or not opening worked.
        open(action.getActionValue());
        new SendExtraActionTrackerTask(getApplicationContext(), new TaskCallback() {
            @Override
            public void onResult(TaskResult result) {
                Logger.i("extra action trackers sent");
            }
        }).execute(action);
    }

    private void completed() {
        // played is set first so the progress loop does not post itself again.
        played = true;
        track(TellalinEvents.VIDEO_EVENT_COMPLETE);
        AdManager.getInstance().adCompleted(config, network);
        // Completion always offers the reward, in case the gratification time was never reached or
        // is zero.
        gratify();
        showEndCard();
    }

    private void gratify() {
        // Only rewarded placements get the reward, and only once per campaign through its
        // gratified flag.
        if (config.isRewarded && !adCampaign.isGratified()) {
            adCampaign.setGratified(true);
            AdManager.getInstance().adGratified(config, adCampaign.getVc(), network);
            if (StringUtils.isNotEmpty(adCampaign.getGratificationMessage())) {
                ToastHelper.show(this, adCampaign.getGratificationMessage());
            }
        }
    }

    /**
     * A rewarded video asks first, with the server's texts, when the server says so.
     */
    private void skipPressed() {
        TellalinStorage store = TellalinStorage.getStore(this);
        if (!config.isRewarded || !store.isSkipConfirmShown()) {
            skipped();
            return;
        }
        new AlertDialog.Builder(this).setMessage(store.getSkipConfirmMessage())
                .setPositiveButton(store.getSkipConfirmYesLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        skipped();
                    }
                })
                .setNegativeButton(store.getSkipConfirmNoLabel(), null).show();
    }

    private void skipped() {
        played = true;
        // Watch time in whole seconds, read before stopPlayback; for example, 7400 ms is reported
        // as "7".
        int watched = video.getCurrentPosition() / 1000;
        video.stopPlayback();
        track(TellalinEvents.VIDEO_EVENT_SKIP);
        // The skip feedback carries the device, the user's sex and age when known, the offer, the
        // app and the whole seconds watched.
        PlaybackEventParams feedback = new PlaybackEventParams();
        feedback.setDeviceId(AppInfo.getOsId(this));
        TellalinUserDetails user = AdManager.getInstance().getUserDetails();
        if (user != null) {
            feedback.setSex(user.getSex());
            feedback.setAge(user.getAge());
        }
        feedback.setOfferId(adCampaign.getOfferId());
        feedback.setAppId(AdManager.getInstance().getApplicationId());
        feedback.setReason("skipped");
        feedback.setWatchTime(Integer.toString(watched));
        new SendAdFeedbackTask(getApplicationContext(), feedback).execute();
        AdManager.getInstance().adSkipped(config, network);
        showEndCard();
    }

    private void showEndCard() {
        // Card id 2 is the end card; without one the ad closes straight away.
        if (!showCard(2, CardConstants.CardType.AD_TYPE_END_CARD)) {
            closeAd();
        }
    }

    /**
     * Shows the campaign's card of that id, when it has one.
     */
    private boolean showCard(int id, CardConstants.CardType type) {
        AdCard card = adCampaign.getCard(id);
        // A card counts only with a non-empty URL; otherwise nothing on screen changes and the
        // caller picks the next step.
        if (card == null || !StringUtils.isNotEmpty(card.getUrl())) {
            return false;
        }
        root.removeAllViews();
        root.addView(new ImageCardPresenter(this, card, type).show());
        return true;
    }

    /**
     * A card's time is over, or it was acted on: the start card gives way to the video, the end card
     * closes the ad.
     */
    public void cardEnded(CardConstants.CardType type) {
        if (type == CardConstants.CardType.AD_TYPE_START_CARD) {
            // The flag makes this run once: a second signal from the card, or a return from an
            // opened link after the video has started, does not restart the video.
            if (onStartCard) {
                onStartCard = false;
                playVideo();
            }
        } else {
            closeAd();
        }
    }

    /**
     * An HTML ad is shown; a VPAID ad counts as shown at its own impression.
     */
    public void onAdShown() {
        if (!adCampaign.isVPAIDAd()) {
            track(TellalinEvents.VIDEO_EVENT_IMPRESSION);
            AdManager.getInstance().adDisplayed(config, network);
        }
    }

    /**
     * The VPAID ad's events, as the SDK's own.
     */
    public void onVpaidEvent(String name, String value) {
        // Impression and video start share the started flag, so whichever comes first sends both
        // trackers and reports the display once.
        if (name.equals("AdImpression") || name.equals("AdVideoStart")) {
            if (!started) {
                started = true;
                track(TellalinEvents.VIDEO_EVENT_IMPRESSION);
                track(TellalinEvents.VIDEO_EVENT_START);
                AdManager.getInstance().adDisplayed(config, network);
            }
        } else if (name.equals("AdVideoComplete")) {
            // Completion and skip set played, so back and a return from a click close the ad;
            // unlike the video path, no end card is shown.
            played = true;
            track(TellalinEvents.VIDEO_EVENT_COMPLETE);
            AdManager.getInstance().adCompleted(config, network);
            gratify();
        } else if (name.equals("AdSkipped")) {
            played = true;
            track(TellalinEvents.VIDEO_EVENT_SKIP);
            AdManager.getInstance().adSkipped(config, network);
        } else if (name.equals("AdClickThru")) {
            track(TellalinEvents.VIDEO_EVENT_CLICK);
            // A click-through without its own URL uses the campaign's video click URL.
            open(StringUtils.isNotEmpty(value) ? value : adCampaign.getVideoClickUrl());
        } else if (name.equals("AdStopped") || name.equals("AdUserClose")) {
            closeAd();
        }
    }

    public void onAdTouched() {
        track(TellalinEvents.VIDEO_EVENT_CLICK);
    }

    /**
     * An HTML ad was seen to its close: it counts as completed (a VPAID ad tells that itself).
     */
    public void onHtmlAdClosed() {
        if (adCampaign.isVPAIDAd()) {
            closeAd();
            return;
        }
        AdManager.getInstance().adCompleted(config, network);
        gratify();
        closeAd();
    }

    public void closeAd() {
        // Close can be reached from several paths, such as a card ending and back being pressed in
        // quick succession; only the first one acts.
        if (closed) {
            return;
        }
        closed = true;
        // The progress loop is stopped so it no longer polls the video after the activity
        // finishes.
        handler.removeCallbacks(progress);
        if (mraid != null) {
            mraid.release();
        }
        track(TellalinEvents.VIDEO_EVENT_CLOSE);
        AdManager.getInstance().adClosed(config, network);
        finish();
    }

    /**
     * The user came back from what the ad opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every return from an opened app or page lands here. After playback the ad closes. Before
        // it, a start card gives way to the video, and in any other case nothing happens.
        if (played) {
            closeAd();
        } else {
            cardEnded(CardConstants.CardType.AD_TYPE_START_CARD);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video != null) {
            resumeAt = video.getCurrentPosition();
        }
        if (mraid != null) {
            mraid.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mraid != null) {
            mraid.resume();
        }
    }

    /**
     * While the ad plays, back does nothing when the server disables it, else it ends the ad (a
     * video as skipped).
     */
    @Override
    public void onBackPressed() {
        // When the server disables back (value 1), back has no effect until played is set; after
        // that it always closes the ad.
        if (!played && TellalinStorage.getStore(this).getBackDisableFlag() == 1) {
            return;
        }
        if (!played && video != null) {
            // An unfinished video is reported as skipped first. skipped may show the end card, but
            // the closeAd below finishes the activity anyway, and if skipped already closed it,
            // the closed flag makes this call do nothing.
            skipped();
        }
        closeAd();
    }
}
