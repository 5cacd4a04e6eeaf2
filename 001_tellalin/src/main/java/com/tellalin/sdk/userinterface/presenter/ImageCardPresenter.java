/*
 * Builds the view for one start or end card and drives it through BaseCardPresenter's timer. show
 * picks a VideoView when a type-2 card's file is already on disk; otherwise it uses an ImageView
 * filled from disk or after a download. It fires the card's view trackers and starts the timer.
 * The card ends through TellalinAdActivity.cardEnded when the timer finishes or when a calendar
 * event is added.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.FileDownloadTask;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

import java.io.File;

/**
 * A card that shows its image, or plays its video (creative type 2) when the video is on disk and
 * else shows its fallback image, for its duration (5 s without one); a tap follows its
 * click-through, or adds its calendar event.
 */
public class ImageCardPresenter extends BaseCardPresenter {

    private final AdCard card;
    private final CardConstants.CardType cardType;
    private ImageView image;

    public ImageCardPresenter(TellalinAdActivity activity, AdCard card, CardConstants.CardType cardType) {
        super(activity);
        this.card = card;
        this.cardType = cardType;
    }

    public View show() {
        String directory = FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId());
        String local = FileUtils.getLocalPath(context, card.getUrl(), directory, false, "TELLALIN");
        // A video card whose file is not downloaded falls back to image(), which then uses the
        // card's fallback url.
        View view = card.getCreativeType() == 2 && new File(local).exists() ? video(local) : image(directory);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked();
            }
        });
        openUrls(card.getTrackers().get(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription()));
        // A duration of 0 or less means 5 s, and 8 gives 8000 ms. The card ends on this timer,
        // whatever the video's length.
        startTimer((card.getDuration() > 0 ? card.getDuration() : 5) * 1000L);
        return view;
    }

    private View video(String path) {
        final VideoView video = new VideoView(context);
        video.setVideoPath(path);
        // Playback starts once the player is prepared and is not looped.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                video.start();
            }
        });
        return video;
    }

    private View image(String directory) {
        String url = card.getCreativeType() == 2 ? card.getFallbackUrl() : card.getUrl();
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String local = FileUtils.getLocalPath(context, url, directory, false, "TELLALIN");
        if (new File(local).exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(local));
        } else {
            // The download goes into the same directory under the name getFileName gives. Its
            // listener sets the bitmap on the main thread once the download succeeds.
            new FileDownloadTask(context, url, FileUtils.getFileName(url, "TELLALIN"), directory,
                    new FileDownloadTask.DownloadListener() {
                        @Override
                        public void onProgress(double fraction) {
                        }

                        @Override
                        public void onSuccess(Object path) {
                            image.setImageBitmap(BitmapFactory.decodeFile((String) path));
                        }

                        // A failed download leaves the image empty until the timer ends the card.
                        @Override
                        public void onFailure(Object error) {
                        }
                    }).execute();
        }
        return image;
    }

    private void clicked() {
        openUrls(card.getTrackers().get(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription()));
        // With a calendar event, the timer is stopped and the card ends right after the event is
        // added; otherwise only the click-through is handled here.
        if (card.getCalendarEvent() != null) {
            stopTimer();
            performAction(CardConstants.CardAction.ACTION_ADD_CALENDAR, null, cardType);
            ((TellalinAdActivity) context).cardEnded(cardType);
        } else {
            handleClick(card.getClickThrough(), cardType);
        }
    }

    /**
     * Nothing needs updating on each tick.
     */
    @Override
    protected void onTimerTick(long millisUntilFinished) {
    }

    @Override
    protected void onTimerFinished() {
        ((TellalinAdActivity) context).cardEnded(cardType);
    }
}
