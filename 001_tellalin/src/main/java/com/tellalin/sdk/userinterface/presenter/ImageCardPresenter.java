package com.tellalin.sdk.userinterface.presenter;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.FileDownloadTask;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

import java.io.File;

/**
 * A card that shows its image for its duration (5 s without one); a tap follows its click-through,
 * or adds its calendar event.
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
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String directory = FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId());
        String local = FileUtils.getLocalPath(context, card.getUrl(), directory, false, "TELLALIN");
        if (new File(local).exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(local));
        } else {
            new FileDownloadTask(context, card.getUrl(), FileUtils.getFileName(card.getUrl(), "TELLALIN"), directory,
                    new FileDownloadTask.DownloadListener() {
                        @Override
                        public void onProgress(double fraction) {
                        }

                        @Override
                        public void onSuccess(Object path) {
                            image.setImageBitmap(BitmapFactory.decodeFile((String) path));
                        }

                        @Override
                        public void onFailure(Object error) {
                        }
                    }).execute();
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked();
            }
        });
        openUrls(card.getTrackers().get(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription()));
        startTimer((card.getDuration() > 0 ? card.getDuration() : 5) * 1000L);
        return image;
    }

    private void clicked() {
        openUrls(card.getTrackers().get(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription()));
        if (card.getCalendarEvent() != null) {
            stopTimer();
            performAction(CardConstants.CardAction.ACTION_ADD_CALENDAR, null, cardType);
            ((TellalinAdActivity) context).closeAd();
        } else {
            handleClick(card.getClickThrough(), cardType);
        }
    }

    @Override
    protected void onTimerTick(long millisUntilFinished) {
    }

    @Override
    protected void onTimerFinished() {
        ((TellalinAdActivity) context).closeAd();
    }
}
