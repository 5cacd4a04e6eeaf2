/*
 * Loads and shows one Google interstitial at a time, bound to a single AdConfig held in
 * adMobAdConfig until the ad closes, fails to load or show, times out, or fetchAd throws. fetchAd
 * requests the ad on the UI thread. The listener stores the loaded ad in adMap under its ad unit
 * id, and isInterstitialAvailable and showAd read it from there. isTimedOut and callback are
 * fields of the manager, shared by every load, so a newer fetch replaces the callback an earlier
 * load would report to. Display, completion and close are forwarded to AdManager by the listener.
 */
package com.tellalin.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdMobInterstitialManager {
	private static final String TAG = AdMobInterstitialManager.class.getName();
	private String testDeviceId = "";
	/**
	 * Cleared when fetchAd issues a request and set when a result is reported or a timeout
	 * arrives; a load result that comes while it is set is not reported.
	 */
	private boolean isTimedOut;
	private Map<String, InterstitialAd> adMap = new HashMap<>();
	private AdNetworkInfo adNetworkInfo;
	private Callbacks.WithSuccessAndFailure<Double, String> callback;
	/**
	 * The config the manager is bound to; calls with a different config are rejected until this is
	 * reset to null.
	 */
	private AdConfig adMobAdConfig = null;

	public AdMobInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
		this.adNetworkInfo = adNetworkInfo;
		this.testDeviceId = testDeviceId;
	}

	public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks, final Context context) {
		Log.i(TAG, "AdMob cache Ad called !!");
		final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
		try {
			final String adUnitId = getAdUnitId(adConfig);
			if (TextUtils.isEmpty(adUnitId)) {
				callbacks.onFailure("Ad Caching Failed");
				return;
			}
			if (adMobAdConfig != null) {
				if (!adConfig.equals(adMobAdConfig)) {
					callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
					return;
				}
			}
			if (adMobAdConfig == null) {
				// Binds to a clone, so later changes to the caller's object do not alter the
				// binding.
				adMobAdConfig = adConfig.clone();
			}
			InterstitialAd interstitialAd = adMap.get(getAdUnitId(adConfig));
			// An ad already loaded for this unit is reported as success at once, leaving callback
			// and isTimedOut untouched.
			if (interstitialAd == null || !interstitialAd.isLoaded()) {
				callback = callbacks;
				final InterstitialAd finalInterstitialAd = new InterstitialAd(context);
				finalInterstitialAd.setAdUnitId(adUnitId);
				adMobAdListener.setAdUnitID(adUnitId);
				adMobAdListener.setInterstitialAd(finalInterstitialAd);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AdRequest.Builder builder = new AdRequest.Builder();
						AdRequest adRequest;
						if (testDeviceId != null && testDeviceId.length() > 0) {
							List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
							for (String deviceId : testDeviceIdList) {
								Log.d(TAG, "Test Device Id for AdMob: " + deviceId);
								builder.addTestDevice(deviceId);
							}
							adRequest = builder.build();
							finalInterstitialAd.loadAd(adRequest);
						} else {
							finalInterstitialAd.loadAd(new AdRequest.Builder().build());
						}
						finalInterstitialAd.setAdListener(adMobAdListener);
					}
				});
				isTimedOut = false;
			} else {
				// Success always carries 0, the same value onAdLoaded reports.
				callbacks.onSuccess((double) 0);
			}
		} catch (Throwable t) {
			adMobAdConfig = null;
			isTimedOut = true;
			Log.e(TAG, t.getMessage(), t);
			callbacks.onFailure("Ad Caching Failed");
		}
	}

	public void showAd(AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
		Log.i(TAG, "AdMob show Interstitial called!!");
		String adUnitId = "";
		try {
			adUnitId = getAdUnitId(adConfig);
			if (TextUtils.isEmpty(adUnitId)) {
				adMap.remove(adUnitId);
				requestFailed("Ad Not Available !", failureCallback);
				return;
			}
			if (adMobAdConfig != null) {
				if (!adConfig.equals(adMobAdConfig)) {
					failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
					return;
				}
			}
			if (adMobAdConfig == null) {
				adMobAdConfig = adConfig.clone();
			}
			InterstitialAd interstitialAd = adMap.get(adUnitId);
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				// Display and close are then reported by the listener's onAdOpened and onAdClosed.
				interstitialAd.show();
			} else {
				Log.i(TAG, "No Ad is currently available!!");
				// An absent or unloaded ad is dropped, and requestFailed clears the binding before
				// reporting.
				adMap.remove(adUnitId);
				requestFailed("Ad Not Available !", failureCallback);
			}
		} catch (Throwable t) {
			adMap.remove(adUnitId);
			requestFailed("Ad Not Available !", failureCallback);
		}
	}

	/**
	 * Clearing the binding lets the next fetch use any config.
	 */
	private void requestFailed(String error, Callbacks.WithOnlyFailure<String> failureCallback) {
		adMobAdConfig = null;
		failureCallback.onFailure(error);
	}

	public boolean isInterstitialAvailable(AdConfig adConfig) {
		try {
			// The config check applies only when an ad unit id resolves; the cache lookup below
			// runs either way.
			String zoneId = getAdUnitId(adConfig);
			if (!TextUtils.isEmpty(zoneId)) {
				if (adMobAdConfig != null) {
					if (!adConfig.equals(adMobAdConfig)) {
						Log.e(TAG, "Fetch Ad Failed. Wrong AdConfig.");
						return false;
					}
				}
			}
			InterstitialAd interstitialAd = adMap.get(getAdUnitId(adConfig));
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				Log.d(TAG, "AdMob ad is available and ready !!");
				return true;
			}
			return false;
		} catch (Throwable t) {
			Log.e(TAG, "Failed to find availability", t);
		}
		return false;
	}

	private class AdMobAdListener extends AdListener {

		private AdConfig adConfig;
		private String adUnitID = "";
		private InterstitialAd interstitialAd = null;

		void setAdUnitID(String adUnitID) {
			this.adUnitID = adUnitID;
		}

		void setInterstitialAd(InterstitialAd interstitialAd) {
			this.interstitialAd = interstitialAd;
		}

		/**
		 * Creates a listener for the given ad config.
		 */
		AdMobAdListener(AdConfig adConfig) {
			this.adConfig = adConfig;
		}

		/**
		 * Notifies when the ad request fails.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (!isTimedOut) {
				isTimedOut = true;
				// Reports to whichever callback the latest fetch stored, then unbinds the config.
				callback.onFailure("Ad Load Failed ! " + errorCode);
				adMobAdConfig = null;
			}
		}

		@Override
		public void onAdLeftApplication() {

		}

		@Override
		public void onAdOpened() {
			Log.i(TAG, "AdMob onAdOpened !");
			AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
		}

		@Override
		public void onAdLoaded() {
			Log.i(TAG, "AdMob onAdLoadSucceeded !!");
			// Cached even after a timeout, so a late load still becomes available to showAd and
			// isInterstitialAvailable although no callback fires.
			adMap.put(adUnitID, interstitialAd);
			if (!isTimedOut) {
				isTimedOut = true;
				callback.onSuccess((double) 0);
			}
		}

		@Override
		public void onAdClosed() {
			Log.i(TAG, "AdMob onAdClosed !!");
			// Dropping the shown ad makes the next fetchAd load a fresh one; AdManager hears
			// completion before close, then the config is unbound.
			adMap.remove(adUnitID);
			AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
			AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
			adMobAdConfig = null;
		}
	}

	/**
	 * Same mapping rules as the banner manager: "" when non_incent is not 1, otherwise
	 * network_screen, falling back to screenName when that is empty or the JSON fails to parse.
	 */
	private String getAdUnitId(AdConfig adConfig) {
		String adUnitId = "";
		if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
			try {
				JSONObject mappingJSON = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
				String mapData = mappingJSON.optString(adConfig.screenName);
				if (!TextUtils.isEmpty(mapData)) {
					JSONObject mappedObject = new JSONObject(mapData);
					int nonIncent = mappedObject.optInt("non_incent");
					if (nonIncent != 1) {
						Log.e(TAG, "Failed.Requesting rewarded interstitial from admob.");
						return adUnitId;
					}
					adUnitId = mappedObject.optString("network_screen", "").trim();
				}
			} catch (Exception e) {
				Log.e(TAG, "Invalid Mapping Json", e);
			}
		}
		if (adUnitId.length() == 0)
			adUnitId = adConfig.screenName;
		return adUnitId;

	}

	/**
	 * The pending request is not cancelled and callback is kept; a later onAdLoaded still caches
	 * the ad (see onAdLoaded) but reports nothing.
	 */
	public void notifyCachingTimeout() {
		isTimedOut = true;
		String error = "Time Out In Fetching Ad";
		adMobAdConfig = null;
		Log.e(TAG, error);
	}
}
