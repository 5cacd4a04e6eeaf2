/*
 * Drives a timed ad card and turns its clicks into Android activity launches. A CountDownTimer
 * ticking every 100 ms records the remaining time, logs every tenth tick and passes each tick and
 * the finish to the subclass hooks onTimerTick and onTimerFinished. handleClick picks an action
 * from the URL scheme, and performAction sends it to a private helper that builds an Intent and
 * starts it with request code 100 through the context. That context must be a TellalinAdActivity,
 * which also supplies the campaign for tracker urls and calendar cards. Most actions stop the
 * timer once launched.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.SendTrackerTask;
import com.tellalin.sdk.userinterface.presenter.CardConstants.CardAction;
import com.tellalin.sdk.userinterface.presenter.CardConstants.CardType;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.utils.CalendarUtils;
import com.tellalin.sdk.utils.InputValidator;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Base class for all card presenters. Implements common interaction with View
 * like ui clicks
 * 
 * 
 */
public abstract class BaseCardPresenter implements AdPresenter {

	protected Context context;

	// Timer Stuff
	protected CountDownTimer countDownTimer;

	/**
	 * Holds the last millisUntilFinished from the timer; it stays 0 until the first tick, so the
	 * first start log shows 0.
	 */
	protected long remainingMillis = 0;

	/**
	 * Counts ticks down from 10 so that only one tick in ten is logged, about once a second at the
	 * 100 ms interval.
	 */
	protected int tickCounter = 10;

	/**
	 * Set on the first tick and never cleared in this class.
	 */
	protected boolean timerTicked = false;

	protected Map<String, List<String>> headerMap;

	// Send Tracker Task
	private SendTrackerTask pendingTask = null;

	public BaseCardPresenter(Context context) {
		this.context = context;
	}

	/** Ad Presenter base implementations **/
	@Override
	public void startTimer(long delayMillis) {
		Logger.d("Card start timer at " + remainingMillis);

		// A running timer is left alone and the new delay is ignored; call stopTimer first to
		// restart with another delay.
		if (countDownTimer != null) {
			return;
		}
		countDownTimer = new CountDownTimer(delayMillis, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				timerTicked = true;
				remainingMillis = millisUntilFinished;

				// With the counter at 10 a tick logs, then it drops to 9 … 1 and from 1 to 0,
				// where it resets to 10, so ticks 1, 11, 21 and so on are logged.
				if (tickCounter == 10) {
					Logger.i("Card timer ticked " + millisUntilFinished);
				}

				tickCounter--;

				if (tickCounter == 0) {
					tickCounter = 10;
				}
				BaseCardPresenter.this.onTimerTick(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				Logger.d("Card Timer Finished");
				// Cleared before the hook runs, so onTimerFinished can call startTimer to begin a
				// new timer instead of hitting the early return.
				countDownTimer = null;
				BaseCardPresenter.this.onTimerFinished();
			}
		};

		countDownTimer.start();
	}

	@Override
	public void stopTimer() {
		Logger.i("Card stop timer");
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			tickCounter = 10;
		}
	}

	@Override
	public void onClose() {
	}

	// Must be overriden in child classes

	protected abstract void onTimerTick(long millisUntilFinished);

	protected abstract void onTimerFinished();

	@Override
	public void handleClick(String url, CardType cardType) {
		Logger.i("Handle image card click url" + url);

		// An invalid URL does nothing, and the timer keeps running.
		if (!InputValidator.isValid(url)) {
			return;
		}

		try {
			Uri cardUri = Uri.parse(url);
			if ("tel".equalsIgnoreCase(cardUri.getScheme())) {
				performAction(CardAction.ACTION_DIAL, url, cardType);
				stopTimer();
			} else if (url.startsWith("sms") || url.startsWith("smsto")) {
				if ("sms".equalsIgnoreCase(cardUri.getScheme())) {
					// remove unwanted formats
					if (url.contains("//")) {
						url = url.replace("//", "");
					}
					performAction(CardAction.ACTION_SMS, url, cardType);
					stopTimer();
				} else if ("smsto".equalsIgnoreCase(cardUri.getScheme())) {
					if (url.contains("//")) {
						url = url.replace("//", "");
					}
					performAction(CardAction.ACTION_SMS, url, cardType);
					stopTimer();
				}
			} else if ("mailto".equalsIgnoreCase(cardUri.getScheme())) {
				performAction(CardAction.ACTION_MAIL_TO, url, cardType);
				stopTimer();
			} else if ("intent".equalsIgnoreCase(cardUri.getScheme())) {
				// The timer is not stopped here; openIntent stops it only when an activity
				// resolves.
				performAction(CardAction.ACTION_INTENT, url, cardType);
			} else {
				performAction(CardAction.ACTION_VIEW, url, cardType);
				stopTimer();
			}

		} catch (Throwable e) {
			Logger.printStackTrace(e.getMessage(), e);
		}
	}

	/**
	 * Performs the given card action.
	 */
	protected void performAction(CardAction cardAction, String params,
			CardType nextCardType) {
		// Only ACTION_ADD_CALENDAR reads the card type; the other actions use params alone.
		switch (cardAction) {
		case ACTION_ADD_CALENDAR: {
			addCalendarEvent(nextCardType);
			break;
		}

		case ACTION_DIAL: {
			dial(params);
			break;
		}

		case ACTION_SMS: {
			sendSms(params);
			break;
		}
		case ACTION_MAIL_TO: {
			sendMail(params);
			break;
		}
		case ACTION_INTENT: {
			openIntent(params);
			break;
		}
		case ACTION_VIEW: {
			openUrl(params);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fires Tracking urls to tracking Server
	 * 
	 * @param urls
	 */
	public void openUrls(List<String> urls) {
		if ((urls == null) || urls.isEmpty()) {
			return;
		}
		for (String url : urls) {
			if (InputValidator.isValid(url)) {
				String cleanUrl = url.trim();

				// Each tracker url gets its own task, and pendingTask keeps only the last one.
				// context must be a TellalinAdActivity, or the cast throws.
				pendingTask = new SendTrackerTask(
						context.getApplicationContext(), cleanUrl,
						((TellalinAdActivity) context).getAdCampaign()
								.getOfferId());
				pendingTask.execute();
			}
		}
	}

	private void addCalendarEvent(CardType nextCardType) {
		try {

			AdCard card = null;

			// A start card takes the campaign's card 1 and an end card card 2; any other type gets
			// no card and adds no event.
			if (nextCardType == CardType.AD_TYPE_START_CARD) {
				card = ((TellalinAdActivity) context).getAdCampaign()
						.getCard(1);
			} else if (nextCardType == CardType.AD_TYPE_END_CARD) {
				card = ((TellalinAdActivity) context).getAdCampaign().getCard(
						2);
			}

			if (card != null) {
				CalendarUtils.addEvent(context, card.getCalendarEvent());
			}
		} catch (Exception e) {
			Logger.printStackTrace(e.getMessage(), e);
		}
	}

	private void dial(String params) {

		onBeforeAction();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(params));
		((TellalinAdActivity) context).startActivityForResult(intent,
				100);

	}

	private void sendSms(String params) {
		onBeforeAction();
		// ACTION_SENDTO with the sms or smsto URI as data.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(params));
		((TellalinAdActivity) context).startActivityForResult(intent,

		100);

	}

	private void sendMail(String params) {
		onBeforeAction();
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(params));
		((TellalinAdActivity) context).startActivityForResult(intent,

		100);
	}

	private void openIntent(String params) {
		try {
			// URI_INTENT_SCHEME parses an "intent:" URI into a full Intent, extras and flags
			// included.
			Intent intent = Intent.parseUri(params, Intent.URI_INTENT_SCHEME);
			if (intent != null) {
				// only allow activities that can be opened from a link
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing component and selector makes resolution go through intent filters,
				// where the added BROWSABLE category applies; the mask below removes all four URI
				// permission grant flags.
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(intent.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
								| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
			}
			// When nothing resolves the URL is only logged, onBeforeAction is not called and the
			// timer keeps running.
			if (intent != null
					&& intent.resolveActivity(context.getPackageManager()) != null) {
				onBeforeAction();
				((TellalinAdActivity) context).startActivityForResult(intent,

				100);
				stopTimer();
			} else {
				Logger.i("Invalid Image card Follow Up Action!");
			}
		} catch (URISyntaxException e) {
			Logger.printStackTrace(e.getMessage(), e);
		}
	}

	private void openUrl(String params) {
		onBeforeAction();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(params));
		((TellalinAdActivity) context).startActivityForResult(intent,
				100);
	}

	/**
	 * Hook for subclasses, called before an action's activity is started.
	 */
	protected void onBeforeAction() {

	}
}
