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

/**
 * Loads AdMob banners per AdConfig and places them into the first container of the BannerUnit; one
 * loaded AdView is kept per AdConfig for reuse.
 */
public class AdMobBannerManager {
	private static final String TAG = AdMobBannerManager.class.getName();
	private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
	private AdNetworkInfo adNetworkInfo;
	/**
	 * Shared across loads: once true, later listener results are ignored, so each load reports at
	 * most one outcome and a late load after a timeout is dropped.
	 */
	private boolean isTimedOut;
	private String testDeviceId = "";
	private Map<AdConfig, AdView> adMap = new HashMap<>();

	public AdMobBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
		this.adNetworkInfo = adNetworkInfo;
		this.testDeviceId = testDeviceId;
	}

	public void loadBanner(final AdConfig adConfig, final BannerUnit bannerUnit,
						   final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, final Context context) {
		Log.i(TAG, "AdMob cache Ad called !!");
		final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
		try {
			final String adUnitId = getAdUnitId(adConfig);
			if (TextUtils.isEmpty(adUnitId)) {
				callbacks.onFailure("Invalid Ad Unit");
				return;
			}
			callback = callbacks;
			// A view already cached for this config is reported as success without a new request.
			AdView adView = adMap.get(adConfig);
			if (adView != null) {
				callbacks.onSuccess(null);
				return;
			}
			adView = new AdView(context);
			adView.setAdUnitId(adUnitId);
			AdSize adSize = getBannerSize(adConfig);
			adView.setAdSize(adSize);
			adMobAdListener.setbannerAd(adView);
			adMobAdListener.setBannerAdView(bannerUnit);
			AdRequest.Builder builder = new AdRequest.Builder();
			AdRequest adRequest = null;
			// testDeviceId is a comma-separated list; each piece is passed on untrimmed, so "a, b"
			// registers " b".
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
			// Reset only after the request is issued; an exception before this point leaves the
			// flag true and reports failure from the catch.
			isTimedOut = false;
			adView.setAdListener(adMobAdListener);
		} catch (Throwable t) {
			isTimedOut = true;
			Log.e(TAG, t.getMessage(), t);
			callbacks.onFailure(" Ad Caching Failed");
		}
	}

	/**
	 * The first size whose height and width both fit inside the slot wins, so the order of checks
	 * decides the result; a slot smaller than every listed size in either dimension falls through
	 * to SMART_BANNER.
	 */
	private AdSize getBannerSize(final AdConfig adView) {
		int height = adView.sHeight;
		int width = adView.sWidth;
		if (height >= AdSize.BANNER.getHeight() && width >= AdSize.BANNER.getWidth()) {
			return AdSize.BANNER;
		} else if (height >= AdSize.FULL_BANNER.getHeight() && width >= AdSize.FULL_BANNER.getWidth()) {
			return AdSize.FULL_BANNER;
		} else if (height >= AdSize.LARGE_BANNER.getHeight() && width >= AdSize.LARGE_BANNER.getWidth()) {
			return AdSize.LARGE_BANNER;
		} else if (height >= AdSize.LEADERBOARD.getHeight() && width >= AdSize.LEADERBOARD.getWidth()) {
			return AdSize.LEADERBOARD;
		} else if (height >= AdSize.MEDIUM_RECTANGLE.getHeight() && width >= AdSize.MEDIUM_RECTANGLE.getWidth()) {
			return AdSize.MEDIUM_RECTANGLE;
		} else if (height >= AdSize.WIDE_SKYSCRAPER.getHeight() && width >= AdSize.WIDE_SKYSCRAPER.getWidth()) {
			return AdSize.WIDE_SKYSCRAPER;
		}
		return AdSize.SMART_BANNER;
	}

	private class AdMobAdListener extends AdListener {
		private final AdConfig adConfig;
		private AdView adView = null;
		private BannerUnit bannerUnit;

		AdMobAdListener(AdConfig adConfig) {
			this.adConfig = adConfig;
		}

		void setbannerAd(AdView adView) {
			this.adView = adView;
		}

		void setBannerAdView(BannerUnit bannerUnit) {
			this.bannerUnit = bannerUnit;
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (!isTimedOut) {
				Log.e(TAG, "banner load failed " + errorCode);
				isTimedOut = true;
				callback.onFailure("Ad Load Failed " + errorCode);
				if (adView != null) {
					adView.destroy();
				}
			}
		}

		@Override
		public void onAdLeftApplication() {
			if (adView != null) {
				Log.e(TAG, "banner leave app ");
				adView.destroy();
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
				// Only the first loaded view for a config is kept; a later one is not stored in
				// the map.
				if (!adMap.containsKey(adConfig)) {
					adMap.put(adConfig, adView);
				}
				isTimedOut = true;
				List<TellalinBannerView> containerList = bannerUnit.getContainerList();
				// Only the first container is used, and any view already at index 0 is replaced so
				// it holds a single banner.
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
					// With no container the view is destroyed and neither success nor failure is
					// reported.
					destroyBanner(adConfig);
				}

			}
		}

		@Override
		public void onAdClosed() {
			Log.i(TAG, "AdMob onAdClosed !!");
		}
	}

	/**
	 * Returns "" when the mapping entry is not marked non_incent = 1, which callers treat as no ad
	 * unit. If there is no mapping, or it is unreadable or has an empty network_screen, the screen
	 * name itself is used.
	 */
	private String getAdUnitId(AdConfig adConfig) {
		String adUnitId = "";
		if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
			try {
				JSONObject mappingJSON = new JSONObject((String) adNetworkInfo.getCustomData().get("screens_mapping_data"));
				String temp = mappingJSON.optString(adConfig.screenName);
				if (!TextUtils.isEmpty(temp)) {
					JSONObject mappedObject = new JSONObject(temp);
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
		if (!TextUtils.isEmpty(adUnitId)) {
			AdView adView = adMap.get(adConfig);
			if (adView != null) {
				adView.destroy();
				adMap.remove(adConfig);
			}
		}
	}

	/**
	 * Only raises the flag; no callback fires here, and any later load result is ignored.
	 */
	public void notifyCachingTimeout() {
		isTimedOut = true;
		String error = "Time Out In Fetching Ad";
		Log.e(TAG, error);
	}

}
