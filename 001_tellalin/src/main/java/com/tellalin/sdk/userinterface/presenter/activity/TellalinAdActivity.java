package com.tellalin.sdk.userinterface.presenter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.tellalin.app.pokktsdk.callbacks.TaskCallback;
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
import com.tellalin.sdk.models.VideoExtraAction;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.SendAdFeedbackTask;
import com.tellalin.sdk.net.SendTrackerTask;
import com.tellalin.sdk.userinterface.presenter.CardConstants;
import com.tellalin.sdk.userinterface.presenter.ImageCardPresenter;
import com.tellalin.sdk.userinterface.presenter.MraidAdController;
import com.tellalin.sdk.utils.AppInfo;

import java.util.List;

/**
 * Shows a Tellalin campaign (extras "campaign", "config" and "network"): an HTML or VPAID one
 * through MRAID, a video one in a VideoView with its trackers, skip control, extra actions and end
 * card. Every event goes to AdManager as an adapter's do.
 */
public class TellalinAdActivity extends Activity {

    private static final TellalinEvents[] QUARTILES = {TellalinEvents.VIDEO_EVENT_FIRST_QUARTILE,
            TellalinEvents.VIDEO_EVENT_MID_POINT, TellalinEvents.VIDEO_EVENT_THIRD_QUARTILE};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdCampaign adCampaign;
    private AdConfig config;
    private AdNetworkInfo network;
    private FrameLayout root;
    private VideoView video;
    private Button skip;
    private int quartiles;
    private boolean played;
    private boolean closed;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            int position = video.getCurrentPosition();
            int duration = video.getDuration();
            while (duration > 0 && quartiles < 3 && position >= duration * (quartiles + 1) / 4) {
                track(QUARTILES[quartiles++]);
            }
            if (adCampaign.getSkip() > 0 && position >= adCampaign.getSkip() * 1000) {
                skip.setVisibility(View.VISIBLE);
            }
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
        adCampaign = (AdCampaign) getIntent().getSerializableExtra("campaign");
        config = (AdConfig) getIntent().getSerializableExtra("config");
        network = (AdNetworkInfo) getIntent().getSerializableExtra("network");
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        AdDatabaseHelper.markOfferUsed(this, adCampaign);

        String html = adCampaign.isVPAIDAd() ? adCampaign.getInterstitialCreative(this) : adCampaign.getInterstitialCreative();
        if (StringUtils.isNotEmpty(html)) {
            new MraidAdController(this, root, html);
        } else {
            playVideo();
        }
    }

    private void track(TellalinEvents event) {
        List<String> urls = adCampaign.getTrackers() != null ? adCampaign.getTrackers().get(event.getDescription()) : null;
        if (urls != null) {
            for (String url : urls) {
                new SendTrackerTask(getApplicationContext(), url, adCampaign.getOfferId()).execute();
            }
        }
    }

    private void playVideo() {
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
        video.setOnPreparedListener(mp -> {
            video.start();
            track(TellalinEvents.VIDEO_EVENT_START);
            AdManager.getInstance().adDisplayed(config, network);
            handler.post(progress);
        });
        video.setOnCompletionListener(mp -> completed());
        video.setOnErrorListener((mp, what, extra) -> {
            closeAd();
            return true;
        });
        video.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && StringUtils.isNotEmpty(adCampaign.getVideoClickUrl())) {
                track(TellalinEvents.VIDEO_EVENT_CLICK);
                open(adCampaign.getVideoClickUrl());
            }
            return true;
        });

        skip = button("Skip");
        skip.setVisibility(View.GONE);
        skip.setOnClickListener(v -> skipPressed());
        LinearLayout controls = new LinearLayout(this);
        controls.addView(skip);
        if (adCampaign.getVideoExtraActions() != null) {
            for (final VideoExtraAction action : adCampaign.getVideoExtraActions()) {
                Button button = button("Learn more");
                button.setOnClickListener(v -> extraAction(action));
                controls.addView(button);
            }
        }
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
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
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 100);
        } catch (Exception e) {
            Logger.printStackTrace("no app opens " + url, e);
        }
    }

    private void extraAction(VideoExtraAction action) {
        open(action.getActionValue());
        new SendExtraActionTrackerTask(getApplicationContext(), new TaskCallback() {
            @Override
            public void onResult(TaskResult result) {
                Logger.i("extra action trackers sent");
            }
        }).execute(action);
    }

    private void completed() {
        played = true;
        track(TellalinEvents.VIDEO_EVENT_COMPLETE);
        AdManager.getInstance().adCompleted(config, network);
        gratify();
        showEndCard();
    }

    private void gratify() {
        if (config.isRewarded && !adCampaign.isGratified()) {
            adCampaign.setGratified(true);
            AdManager.getInstance().adGratified(config, adCampaign.getVc(), network);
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
        int watched = video.getCurrentPosition() / 1000;
        video.stopPlayback();
        track(TellalinEvents.VIDEO_EVENT_SKIP);
        PlaybackEventParams feedback = new PlaybackEventParams();
        feedback.setDeviceId(AppInfo.getOsId(this));
        feedback.setOfferId(adCampaign.getOfferId());
        feedback.setAppId(AdManager.getInstance().getApplicationId());
        feedback.setReason("skipped");
        feedback.setWatchTime(Integer.toString(watched));
        new SendAdFeedbackTask(getApplicationContext(), feedback).execute();
        AdManager.getInstance().adSkipped(config, network);
        showEndCard();
    }

    private void showEndCard() {
        AdCard card = adCampaign.getCard(2);
        if (card == null || !StringUtils.isNotEmpty(card.getUrl())) {
            closeAd();
            return;
        }
        root.removeAllViews();
        root.addView(new ImageCardPresenter(this, card, CardConstants.CardType.AD_TYPE_END_CARD).show());
    }

    public void onAdShown() {
        track(TellalinEvents.VIDEO_EVENT_IMPRESSION);
        AdManager.getInstance().adDisplayed(config, network);
    }

    public void onAdTouched() {
        track(TellalinEvents.VIDEO_EVENT_CLICK);
    }

    /**
     * An HTML ad was seen to its close: it counts as completed.
     */
    public void onHtmlAdClosed() {
        AdManager.getInstance().adCompleted(config, network);
        gratify();
        closeAd();
    }

    public void closeAd() {
        if (closed) {
            return;
        }
        closed = true;
        handler.removeCallbacks(progress);
        track(TellalinEvents.VIDEO_EVENT_CLOSE);
        AdManager.getInstance().adClosed(config, network);
        finish();
    }

    /**
     * The user came back from what the ad opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (played) {
            closeAd();
        }
    }

    @Override
    public void onBackPressed() {
        if (played || !config.isRewarded) {
            closeAd();
        }
    }
}
