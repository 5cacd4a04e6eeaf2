/*
 * Caches and shows Millennial interstitials for a single AdConfig at a time. mmAdConfig works as a
 * lock: it is set to a clone of the config on the first fetch or show, and calls with any other
 * config are refused until it is cleared by a failed load, a failed show, a close, a timeout or an
 * exception. fetchAd reports success at once when adMap already holds a ready, unexpired ad.
 * Otherwise it starts a load whose AdListener stores the ad and reports to the shared callback,
 * with pendingListener and isTimedOut letting only the latest load's first outcome through. showAd
 * shows the stored ad, and the listener forwards display and close to AdManager.
 */
package com.tellalin.thirdparty.Millennial;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.millennialmedia.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class MillennialInterstitialManager {

	private static final String TAG = MillennialInterstitialManager.class.getName();
	/**
	 * Loaded ads by config. Entries are added by any load that finishes, even one whose result is
	 * no longer reported.
	 */
	private Map<AdConfig, InterstitialAd> adMap = new HashMap<AdConfig, InterstitialAd>();
	/**
	 * Callback of the most recent load, shared by every listener and read only while that load is
	 * pending.
	 */
	private Callbacks.WithSuccessAndFailure<Double, String> callback;
	private AdConfig mmAdConfig;
	/**
	 * False only while the current load may still report. It is set once an outcome is reported or
	 * the caller signals a timeout.
	 */
	private boolean isTimedOut;
	/**
	 * The listener of the latest load; an earlier load's result does not reach the callback.
	 */
	private AdListener pendingListener;
	private AdNetworkInfo adNetworkInfo;
	
	public MillennialInterstitialManager(AdNetworkInfo adNetworkInfo) {
		this.adNetworkInfo = adNetworkInfo;
	}

	public void fetchAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callBacks, Context context, String placementId ) {
		Log.i(TAG, "cache Interstitial called!!");
		// Created before the checks. On an early return it is dropped without ever being attached
		// to an ad.
		AdListener mmAdListener = new AdListener(adConfig);
		try {

			// Example: after a fetch with config A, a fetch with config B fails here until
			// something clears mmAdConfig.
			if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
				callBacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
				return;
			}
			// checked before the lock is taken, so a failed fetch holds nothing
			if(TextUtils.isEmpty(placementId)){
				callBacks.onFailure("Ad Caching Failed");
				return;
			}
			if (mmAdConfig == null) {
				mmAdConfig = adConfig.clone();
			}
			InterstitialAd mmAd = adMap.get(adConfig);

			// A cached ready ad answers the fetch without a new load and leaves callback and
			// pendingListener untouched.
			if (mmAd != null && mmAd.isReady() && !mmAd.hasExpired()) {
				callBacks.onSuccess(0.0);
				return;
			}
			// Both are set before load so that a listener called during the load already sees this
			// request as the current one.
			callback = callBacks;
			pendingListener = mmAdListener;
			InterstitialAd ad = InterstitialAd.createInstance(placementId);
			ad.setListener(mmAdListener);
			ad.load(context, null);
			isTimedOut = false;
		} catch (Throwable e) {
			// Clears the lock and silences this load's listener, so a result arriving later
			// reports nothing.
			mmAdConfig = null;
			isTimedOut = true;
			Log.e(TAG, e.getMessage(), e);
			callBacks.onFailure("Cache Ad Failed");
		}
	}

	public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context context,
			String placementId) {
		Log.i(TAG, "Show interstitial called !");
		try {
			// An empty placement drops any stored ad for the config and clears the lock before
			// reporting failure.
			if (TextUtils.isEmpty(placementId)) {
				adMap.remove(adConfig);
				requestFailed("interstitial Not Available !", failureCallback);
				return;
			}
			else if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
				failureCallback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
				return;
			}
			if (mmAdConfig == null) {
				mmAdConfig = adConfig.clone();
			}
			InterstitialAd mmAdObj = adMap.get(adConfig);
			if (mmAdObj != null && mmAdObj.isReady() && !mmAdObj.hasExpired()) {
				// Showing reports no success here. Display and close arrive through the listener's
				// onShown and onClosed.
				mmAdObj.show(context);
			} else {
				Log.i(TAG, "No interstitial is currently available !");
				adMap.remove(adConfig);
				requestFailed("Show interstitial failed", failureCallback);
			}

		} catch (Throwable e) {
			adMap.remove(adConfig);
			requestFailed("Show interstitial failed", failureCallback);
		}
	}

	private void requestFailed(String errorMessage, Callbacks.WithOnlyFailure<String> failureCallback) {
		// Clears the lock first, so a fetch with another config is accepted right after any show
		// failure.
		mmAdConfig = null;
		failureCallback.onFailure(errorMessage);
	}

	public boolean isInterstitialAvailable(AdConfig adConfig, String placementId) {
		try {
			// With an empty placement, the config check is skipped and only adMap decides the
			// result.
			if(!TextUtils.isEmpty(placementId)){
				if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
					Log.e(TAG, "Fetch Interstitial Failed. Wrong AdConfig.");
					return false;
				}
			}
			InterstitialAd mmAdObj = adMap.get(adConfig);
			if (mmAdObj != null && mmAdObj.isReady() && !mmAdObj.hasExpired()) {
				Log.d(TAG, "Interstitial is available and ready !");
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to find availability", e);
			return false;
		}
	}

	private class AdListener implements InterstitialAd.InterstitialListener {
		private final AdConfig adConfig;

		AdListener(AdConfig adConfig) {
			this.adConfig = adConfig;
		}
	
		@Override
		public void onLoaded(InterstitialAd ad) {
			Log.i(TAG, "Interstitial Loaded !");
			// Stored even when the result is not reported, so a load that finishes after a timeout
			// still leaves a showable ad.
			adMap.put(adConfig, ad);
			// Only the first of load, failure or timeout of the latest load reaches the callback.
			if (!isTimedOut && this == pendingListener) {
				isTimedOut = true;
				callback.onSuccess(0.0);
			}
		}

		@Override
		public void onLoadFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus errorStatus) {
			Log.i(TAG, "Interstitial Load Failed " + errorStatus.getDescription());
			if (!isTimedOut && this == pendingListener) {
				isTimedOut = true;
				callback.onFailure(errorStatus.getDescription());
				// Only a reported failure releases the lock. A stale failure leaves it in place.
				mmAdConfig = null;
			}

		}

		@Override
		public void onShowFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus errorStatus) {

		}

		@Override
		public void onShown(InterstitialAd ad) {
			Log.i(TAG, "Interstitial Displayed !");
			AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
		}

		@Override
		public void onClicked(InterstitialAd ad) {

		}

		@Override
		public void onAdLeftApplication(InterstitialAd ad) {

		}

		@Override
		public void onClosed(InterstitialAd ad) {
			Log.i(TAG, "Interstitial Closed ");
			AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
			AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
			// Removing the ad and the lock after close makes the next fetch load a new ad,
			// possibly for another config.
			adMap.remove(adConfig);
			mmAdConfig = null;
		}

		@Override
		public void onExpired(InterstitialAd ad) {
			
		}
	}

	public void notifyCachingTimeout() {
		// Silences the pending load's outcome and clears the lock. adMap is untouched, so an ad
		// that loads late is still stored.
		isTimedOut = true;
		String message = "Time Out In Fetching Interstitial";
		Log.e(TAG, message);
		mmAdConfig = null;
	}
}
