/*
 * Loads Google Mobile Ads banners for each AdConfig and places a loaded banner into the first
 * container of its BannerUnit. loadBanner resolves the ad unit through getAdUnitId, picks a size
 * with getBannerSize, issues the request and registers an AdMobAdListener in listenerMap. The
 * listener reports the result once through the caller's callback and stores the view in adMap.
 * adMap and listenerMap are shared by the manager and its listeners: notifyCachingTimeout looks up
 * the pending listener to silence it, and destroyBanner releases a cached view.
 */
package com.tellalin.thirdparty.AdMob;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdMobBannerManager {
	private static final String TAG = AdMobBannerManager.class.getName();
	private AdNetworkInfo adNetworkInfo;
	private String testDeviceId = "";
	/**
	 * Holds only views whose load succeeded, keyed by config; a second loadBanner for a cached
	 * config reports success at once with no new request.
	 */
	private Map<AdConfig, AdView> adMap = new HashMap<>();
	/**
	 * The pending load of each config, so a timeout reaches the load it belongs to.
	 */
	private Map<AdConfig, AdMobAdListener> listenerMap = new HashMap<>();

	public AdMobBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
		this.adNetworkInfo = adNetworkInfo;
		this.testDeviceId = testDeviceId;
	}

	public void loadBanner(final AdConfig adConfig, final BannerUnit bannerUnit,
						   final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, final Context context) {
		Log.i(TAG, "AdMob cache Ad called !!");
		// Created before the try so the catch can mark this load as finished.
		final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig, callbacks);
		try {
			final String adUnitId = getAdUnitId(adConfig);
			if (TextUtils.isEmpty(adUnitId)) {
				callbacks.onFailure("Invalid Ad Unit");
				return;
			}
			AdView adView = adMap.get(adConfig);
			// The cached view is reported with a null campaign and is not re-attached to any
			// container here.
			if (adView != null) {
				callbacks.onSuccess(null);
				return;
			}
			adView = new AdView(context);
			adView.setAdUnitId(adUnitId);
			AdSize adSize = getBannerSize(adConfig);
			adView.setAdSize(adSize);
			adMobAdListener.setBannerAd(adView);
			adMobAdListener.setBannerUnit(bannerUnit);
			AdRequest.Builder builder = new AdRequest.Builder();
			AdRequest adRequest = null;
			// testDeviceId is split on commas with no trimming, so "a,b" adds two test devices and
			// "a, b" adds "a" and " b".
			if (this.testDeviceId != null && this.testDeviceId.length() > 0) {
				List<String> testDevicesList = Arrays.asList(this.testDeviceId.split(","));
				for (String id : testDevicesList) {
					Log.d(TAG, "Test Device Id for AdMob: " + id);
					builder.addTestDevice(id);
				}
				adRequest = builder.build();
				adView.loadAd(adRequest);
			} else {
				adView.loadAd(new AdRequest.Builder().build());
			}
			// Registered only after the request is issued; an exception before this point reports
			// failure from the catch.
			listenerMap.put(adConfig, adMobAdListener);
			adView.setAdListener(adMobAdListener);
		} catch (Throwable t) {
			// Marks the listener finished, so any result that still reaches it is ignored after
			// failure has been reported here.
			adMobAdListener.isTimedOut = true;
			Log.e(TAG, t.getMessage(), t);
			callbacks.onFailure(" Ad Caching Failed");
		}
	}

	/**
	 * The largest size whose height and width both fit inside the slot wins, so the checks go from
	 * the largest size to the smallest; a slot smaller than every listed size in either dimension
	 * falls through to SMART_BANNER.
	 */
	private AdSize getBannerSize(final AdConfig adView) {
		// Example with the standard sizes: a slot 320 wide and 300 high is too short for
		// WIDE_SKYSCRAPER (160x600) but fits MEDIUM_RECTANGLE (300x250), which is returned.
		int height = adView.sHeight;
		int width = adView.sWidth;
		if (height >= AdSize.WIDE_SKYSCRAPER.getHeight() && width >= AdSize.WIDE_SKYSCRAPER.getWidth()) {
			return AdSize.WIDE_SKYSCRAPER;
		} else if (height >= AdSize.MEDIUM_RECTANGLE.getHeight() && width >= AdSize.MEDIUM_RECTANGLE.getWidth()) {
			return AdSize.MEDIUM_RECTANGLE;
		} else if (height >= AdSize.LEADERBOARD.getHeight() && width >= AdSize.LEADERBOARD.getWidth()) {
			return AdSize.LEADERBOARD;
		} else if (height >= AdSize.LARGE_BANNER.getHeight() && width >= AdSize.LARGE_BANNER.getWidth()) {
			return AdSize.LARGE_BANNER;
		} else if (height >= AdSize.FULL_BANNER.getHeight() && width >= AdSize.FULL_BANNER.getWidth()) {
			return AdSize.FULL_BANNER;
		} else if (height >= AdSize.BANNER.getHeight() && width >= AdSize.BANNER.getWidth()) {
			return AdSize.BANNER;
		}
		return AdSize.SMART_BANNER;
	}

	/**
	 * Tracks one load: the view it created, the unit whose container receives it, and the callback
	 * that gets its single outcome.
	 */
	private class AdMobAdListener extends AdListener {
		private final AdConfig adConfig;
		private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
		private AdView adView = null;
		private BannerUnit bannerUnit;
		/**
		 * Once true, later results of this load are ignored, so it reports at most one outcome and
		 * a load after its timeout is dropped.
		 */
		private boolean isTimedOut;

		AdMobAdListener(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
			this.adConfig = adConfig;
			this.callback = callback;
		}

		void setBannerAd(AdView adView) {
			this.adView = adView;
		}

		void setBannerUnit(BannerUnit bannerUnit) {
			this.bannerUnit = bannerUnit;
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (!isTimedOut) {
				Log.e(TAG, "banner load failed " + errorCode);
				isTimedOut = true;
				// The two-argument remove drops the entry only while it still maps to this
				// listener, so a newer load for the same config keeps its entry.
				listenerMap.remove(adConfig, this);
				callback.onFailure("Ad Load Failed " + errorCode);
				if (adView != null) {
					adView.destroy();
				}
			}
		}

		@Override
		public void onAdLeftApplication() {
			// Leaving the app destroys the view and drops it from the cache, but only if the cache
			// still maps the config to this view.
			if (adView != null) {
				Log.e(TAG, "banner leave app ");
				adView.destroy();
				adMap.remove(adConfig, adView);
			}
		}

		@Override
		public void onAdOpened() {
			Log.i(TAG, "AdMob onAdOpened !");
		}

		@Override
		public void onAdLoaded() {
			Log.i(TAG, "AdMob onAdLoadSucceeded !!");
			if (!isTimedOut) {
				// If a view is already cached for this config, that entry stays and the new view
				// is not cached.
				if (!adMap.containsKey(adConfig)) {
					adMap.put(adConfig, adView);
				}
				isTimedOut = true;
				listenerMap.remove(adConfig, this);
				List<TellalinBannerView> containerList = bannerUnit.getContainerList();
				// Only the first container receives the banner, and any existing first child is
				// replaced; the local adView shadows the field, so this.adView is the ad view.
				if (containerList.size() > 0) {
					TellalinBannerView adView = containerList.get(0);
					if (adView.getChildAt(0) == null) {
						adView.addView(this.adView);
					} else {
						adView.removeView(adView.getChildAt(0));
						adView.addView(this.adView);
					}
					callback.onSuccess(null);
				} else {
					// With no container the view is destroyed and the load reported as failed.
					destroyBanner(adConfig);
					// destroyBanner destroys whatever is cached for the config, which is this view
					// unless another was cached earlier.
					callback.onFailure("No banner container");
				}

			} else {
				// too late: a view nobody holds is released
				adView.destroy();
			}
		}

		@Override
		public void onAdClosed() {
			Log.i(TAG, "AdMob onAdClosed !!");
		}
	}

	/**
	 * customData "screens_mapping_data" is a JSON object keyed by screen name whose values are
	 * JSON strings. For {"home":"{\"non_incent\":1,\"network_screen\":\" unit \"}"} the result is
	 * "unit". A non_incent other than 1, including a missing one (read as 0), returns "" and
	 * loadBanner fails. A missing entry, an empty network_screen or a parse error falls back to
	 * screenName.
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
						Log.e(TAG, "Failed.Requesting rewarded banner from admob.");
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

	public void destroyBanner(AdConfig adConfig) {
		final String adUnitId = getAdUnitId(adConfig);
		// Nothing is released when no ad unit can be resolved for the config.
		if (!TextUtils.isEmpty(adUnitId)) {
			AdView adView = adMap.get(adConfig);
			if (adView != null) {
				adView.destroy();
				adMap.remove(adConfig);
			}
		}
	}

	/**
	 * Only raises the pending load's flag; no callback fires here, and its later result is ignored.
	 */
	public void notifyCachingTimeout(AdConfig adConfig) {
		// Removing the entry first means the listener's own remove(config, this) later has nothing
		// to do.
		AdMobAdListener listener = listenerMap.remove(adConfig);
		if (listener != null) {
			listener.isTimedOut = true;
		}
		String error = "Time Out In Fetching Ad";
		Log.e(TAG, error);
	}

}
