/*
 * Bridges an MRAID creative shown in an MraidAdView with the device's native features, sensors and
 * connectivity. After construction either fetchAndLoad gets config data and then calls loadAd, or
 * loadAd is called directly. It loads the HTML with the allowed feature list, creates the feature
 * provider and registers a connectivity receiver. When the view reports it loaded, the presenter
 * shows it, tells its listener and starts sensor and location updates through the PresenterManager
 * singleton and AppInfo's static state. Native feature calls from the creative go to the provider,
 * and sensor, location and connectivity changes are fired back into the view. Hiding the view
 * calls release, which undoes the registrations, and reports the close.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import com.tellalin.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import com.tellalin.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.ConfigFetchTask;
import com.tellalin.sdk.userinterface.view.MraidAdView;
import com.tellalin.sdk.userinterface.view.MraidAdViewListener;
import com.tellalin.sdk.utils.AppInfo;

import java.util.Arrays;

/**
 * Responsible for displaying a mraid units to the View layer and encapsulates
 * all mraid data operations
 * 
 */
public class MraidAdPresenter implements MRAIDNativeFeatureListener,
		MRAIDExtensionCallback, MraidAdViewListener {

	private Context context;

	private MraidAdView adView;

	private MraidAdPresenterListener listener;

	private MRAIDNativeFeatureProvider featureProvider;

	/**
	 * The same list goes to the view in loadAd and to the native feature manager, so both get the
	 * same features.
	 */
	private String[] nativeFeatures = new String[] { "calendar", "sms",
			"storePicture", "tel" };

	/**
	 * Created in loadAd; release unregisters it and sets it to null.
	 */
	private ConnectionReceiver connectionReceiver;

	public MraidAdPresenter(Context context, boolean isLoadInterstitial) {
		this.context = context;
		adView = new MraidAdView(context, isLoadInterstitial);
	}

	/**
	 * Also passes the programmatic flag and the HTML to the view.
	 */
	public MraidAdPresenter(Context context, boolean isLoadInterstitial,
			boolean isLoadProgrammatic, String htmlData) {
		this.context = context;
		adView = new MraidAdView(context, isLoadInterstitial,
				isLoadProgrammatic, htmlData);
	}

	public View getView() {
		return adView.getView();
	}

	public void setListener(MraidAdPresenterListener listener) {
		this.listener = listener;
	}

	/**
	 * The URL the creative's relative links and resources are resolved against.
	 */
	public void setBaseUrl(String baseUrl) {
		adView.setBaseUrl(baseUrl);
	}

	/**
	 * The config is fetched asynchronously; on success its data and the given html go to loadAd,
	 * and on error the listener gets onAdClosed without anything being loaded.
	 */
	public void fetchAndLoad(String configUrl, final String html) {

		ConfigFetchTask task = new ConfigFetchTask(
				context.getApplicationContext(), configUrl,
				new ConfigFetchTask.ConfigFetchCallback() {
					@Override
					public void onSuccess(String mraidExtendedData) {
						loadAd(mraidExtendedData, html);
					}

					@Override
					public void onError(String error) {
						Logger.i(error);
						if (listener != null) {
							listener.onAdClosed();
						}
					}
				});
		task.execute();
	}

	public void loadAd(String mraidExtendedData, String html) {

		if (adView != null) {

			// This presenter is passed twice, as the native feature listener and as the view
			// listener.
			adView.load(html, mraidExtendedData, nativeFeatures, this,
					this);

			// featureProvider is only created here, so every mraidNativeFeature callback that uses
			// it depends on loadAd having run.
			featureProvider = new MRAIDNativeFeatureProvider(context,
					new MRAIDNativeFeatureManager(
							context.getApplicationContext(), Arrays
									.asList(nativeFeatures)));

			connectionReceiver = new ConnectionReceiver(this);
			// A failed registration is only logged and connectionReceiver stays set; release wraps
			// unregistering in its own try.
			try {
				context.getApplicationContext()
						.registerReceiver(
								connectionReceiver,
								new IntentFilter(
										ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (Throwable t) {
				Logger.e("Connectivity broadcast not available");
			}

		} else {

			// adView is only null after onMraidHidden has cleared it.
			release();
			listener.onAdClosed();
		}
	}

	@SuppressLint("JavascriptInterface")
	void addJavascriptInterface(Object jsObject, String name) {
		adView.getMraidView().getWebView()
				.addJavascriptInterface(jsObject, name);
	}

	@Override
	public void onShake(float accuracy) {
		// Shake and tilt are forwarded only while PresenterManager is registered, which
		// startLocationUpdates does after load.
		if (PresenterManager.getInstance().isRegistered()) {
			Logger.d("shake detected" + accuracy);
			adView.fireShakeEvent();
		}
	}

	@Override
	public void tilt(String name, float x, float y, float z) {

		if (PresenterManager.getInstance().isRegistered()) {
			Logger.d("tilt detected x: " + x + " y: " + y + "z: " + z);
			adView.fireTiltEvent(x, y, z);
		}
	}

	@Override
	public void onConnectionChange() {
		String connectionType = AppInfo.getConnectionType(context
				.getApplicationContext());
		adView.fireConnectionChangeEvent(connectionType);
	}

	@Override
	public void onLocationChange(Location location) {

		// Dropped unless AppInfo reports that location updates are running.
		if (location != null && AppInfo.isLocationUpdating()) {
			adView.fireLocationChangeEvent(location.getLatitude(),
					location.getLongitude(), location.getAccuracy());
		}
	}

	@Override
	public void onHeadingChange(float angle) {

		// Needs a heading sensor and an active registration.
		if (PresenterManager.getInstance().hasHeadingSensor(context.getApplicationContext())
				&& PresenterManager.getInstance().isRegistered()) {
			adView.fireHeadingChangeEvent(angle);
		}
	}

	/****** MraidAdViewListener Implementation *********************/

	@Override
	public void onMraidLoaded(MraidAdView adView) {
		Logger.d("mraidInterstitialLoaded");
		// Shows the field view rather than the parameter.
		this.adView.show();
		if (listener != null) {
			listener.onAdLoaded();
		}
		startLocationUpdates();
	}

	@Override
	public void onMraidShown(MraidAdView adView) {
		Logger.d("mraidInterstitialShow");

		if (listener != null) {
			listener.onAdShown();
		}

		// Returning false lets the web view still handle the touch; the listener hears only
		// ACTION_UP, once per gesture.
		adView.getMraidView().getWebView()
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP
								&& listener != null) {
							listener.onAdTouched();
						}
						return false;
					}
				});
	}

	@Override
	public void onMraidHidden(MraidAdView adView) {
		Logger.d("mraidInterstitialHide");
		// With adView cleared after the first hide, a second hide still releases but does not call
		// onAdClosed again. When listener is null adView stays set.
		release();
		if (this.adView != null && listener != null) {
			this.adView = null;
			listener.onAdClosed();
		}
	}

	/********* MRAIDNativeFeatureListener implementation *****************/

	@Override
	public void mraidNativeFeatureCallTel(String url) {
		Logger.d("mraidNativeFeatureCallTel " + url);
		featureProvider.callTel(url);
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
		Logger.d("mraidNativeFeatureCreateCalendarEvent " + eventJSON);
		featureProvider.createCalendarEvent(eventJSON);
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		Logger.d("mraidNativeFeaturePlayVideo " + url);
		featureProvider.playVideo(url);
	}

	@Override
	public void mraidNativeFeaturePlayAudio(String url) {
		Logger.d("mraidNativeFeaturePlayAudio");
		featureProvider.playAudio(url);
	}

	@Override
	public void mraidNativeFeatureOpenCamera() {
		Logger.d("mraidNativeFeatureOpenCamera");
		featureProvider.openCamera();
	}

	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
		Logger.d("mraidNativeFeatureOpenBrowser " + url);

		featureProvider.openBrowser(url);
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
		Logger.d("mraidNativeFeatureStorePicture " + url);
		featureProvider.storePicture(url);

	}

	@Override
	public void mraidNativeFeatureSendSms(String phone) {
		Logger.d("mraidNativeFeatureSendSms " + phone);
		featureProvider.sendSms(phone);
	}

	// Set Sensor Params

	@Override
	public void mraidNativeFeatureSetShakeProperties(double interval,
			double intensity) {
		try {
			if (PresenterManager.getInstance().isRegistered()) {
				// Intensity is passed before interval, and both doubles are truncated, so 2.9
				// becomes 2.
				PresenterManager.getInstance().setShakeProperties((int) intensity,
						(int) interval);
			}
		} catch (Exception e) {
			Logger.printStackTrace("setShakeProperties Failed", e);
		}
	}

	@Override
	public void mraidNativeFeatureSetTiltProperties(double tiltInterval,
			double gyro) {

		try {
			if (PresenterManager.getInstance().isRegistered()) {
				// Only the tilt interval is passed on.
				PresenterManager.getInstance().setTiltInterval((int) tiltInterval);
			}
		} catch (Exception e) {
			Logger.printStackTrace("setTiltProperties Failed", e);
		}

	}

	@Override
	public void mraidNativeFeatureSetHeadingProperties(
			double headingInterval, double headingFilter) {
		try {
			if (PresenterManager.getInstance().isRegistered()) {
				PresenterManager.getInstance()
						.setHeadingInterval((int) headingInterval);
			}
		} catch (Exception e) {
			Logger.printStackTrace("setHeadingProperties Failed", e);
		}
	}

	@Override
	public void mraidNativeFeatureSetLocationProperties(
			double locationFilter, double locationInterval) {
		try {
			// Writes AppInfo's static fields, but only while updates run; note the parameter order
			// is filter, then interval.
			if (AppInfo.isLocationUpdating()) {
				AppInfo.locationInterval = (int) locationInterval;
				AppInfo.locationFilter = (int) locationFilter;
			}
		} catch (Exception e) {
			Logger.printStackTrace("setHeadingProperties Failed", e);
		}

	}

	@Override
	public void mraidNativeFeatureSendMail(String emailAddress) {

		Logger.d("mraidNativeFeatureSendMail " + emailAddress);
		featureProvider.sendMail(emailAddress);
	}

	@Override
	public void mraidNativeFeatureOpenIntent(String intentUrl) {

		Logger.d("mraidNativeFeatureOpenIntent " + intentUrl);
		// The creative's intent request goes to the listener, which can call openIntent with a
		// fallback URL.
		if (listener != null) {
			listener.onIntentRequested(intentUrl);
		}
	}

	/**
	 * Uses featureProvider, so loadAd must have run.
	 */
	void openIntent(String intentUrl, String fallbackUrl) {
		featureProvider.openIntent(intentUrl, fallbackUrl);
	}

	/**
	 * pause and resume do nothing once the view is hidden and adView is null.
	 */
	public void pause() {
		if (adView != null && adView.getMraidView() != null) {
			adView.getMraidView().pause();
		}
	}

	public void resume() {
		if (adView != null && adView.getMraidView() != null) {
			adView.getMraidView().resume();
		}
	}

	private void startLocationUpdates() {
		// Registers this presenter as the sensor callback, then sends the current heading from
		// sensorValues[0] so the creative gets a value before any change.
		if (PresenterManager.getInstance()
				.canRegister(context.getApplicationContext())) {
			PresenterManager.getInstance().register(
							context.getApplicationContext(),
							this);
			adView.fireHeadingChangeEvent(PresenterManager.getInstance().sensorValues[0]);
		}

		// With location permission, updates start and the last known location is sent at once, if
		// there is one.
		if (AppInfo.hasLocationPermission(context.getApplicationContext())) {
			AppInfo.startLocationUpdates(context
					.getApplicationContext());
			Location location = AppInfo
					.getLastLocation(context.getApplicationContext());
			if (location != null && adView != null) {
				adView.fireLocationChangeEvent(location.getLatitude(),
						location.getLongitude(), location.getAccuracy());
			}
		}
	}

	/**
	 * Each step is guarded, and the receiver is set to null in finally, so a second call skips the
	 * unregister.
	 */
	public void release() {

		if (PresenterManager.getInstance().isRegistered()) {
			PresenterManager.getInstance().unregister();
		}

		if (AppInfo.hasLocationPermission(context.getApplicationContext())
				&& AppInfo.isLocationUpdating()) {
			AppInfo.stopLocationUpdates(context
					.getApplicationContext());
		}
		try {
			if (connectionReceiver != null) {
				context.getApplicationContext().unregisterReceiver(
						connectionReceiver);
			}

		} catch (Throwable t) {
			Logger.e("Connectivity broadcast not available");
		} finally {
			connectionReceiver = null;
		}
	}

	/**
	 * onAdClosed follows a config fetch error, a load with no view or the view being hidden;
	 * onAdLoaded comes after the view is shown.
	 */
	public interface MraidAdPresenterListener {

		public void onAdLoaded();

		public void onAdShown();

		public void onIntentRequested(String uri);

		public void onAdClosed();

		public void onAdTouched();
	}
}
