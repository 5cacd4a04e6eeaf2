/*
 * Static entry points for the ad SDK. No state is kept here: every method forwards to
 * AdManager.getInstance(), Logger, ToastHelper, SessionTracker, or the IGA service provider that
 * AdManager returns. The nested abstract holders group the calls by feature. Each nested interface
 * lists the callbacks an app implements and registers through that group's setDelegate.
 * Interstitial and VideoAd turn a campaign id into an AdConfig with a rewarded flag and an
 * AdFormat before they cache, show or check availability.
 */
package com.tellalin;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.igaservice.IGAServiceProvider;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.analytics.AnalyticsDetails;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.ToastHelper;
import com.tellalin.sdk.models.InAppPurchaseDetail;
import com.tellalin.sdk.models.TellalinAdPlayerViewConfig;
import com.tellalin.sdk.models.TellalinUserDetails;
import com.tellalin.sdk.session.SessionTracker;

@Keep
public final class TellalinAds {

	/**
	 * The key, email id and activity go to AdManager unchanged; this layer does no validation and
	 * no null check.
	 */
	public static void setTellalinConfig(String applicationKey, String emailId, Activity activity) {
		AdManager.getInstance().setTellalinConfig(applicationKey, emailId, activity);
	}

	public static void setThirdPartyUserId(String thirdPartyId){
		AdManager.getInstance().setThirdPartyUserId(thirdPartyId);
	}

	public static void setAdPlayerViewConfig(TellalinAdPlayerViewConfig adPlayerViewCfg){
		AdManager.getInstance().setAdPlayerViewConfig(adPlayerViewCfg);
	}

	public static void setUserDetails(TellalinUserDetails userDetails){
		AdManager.getInstance().setUserDetails(userDetails);
	}

	/**
	 * Returns a literal written in this source rather than a value read at run time, so it changes
	 * only when this line is edited.
	 */
	public static String getSDKVersion() {
		return "6.0.2";
	}

	/**
	 * isEnabled reads the same Logger flag that shouldDebug writes, so it reports the last value
	 * set through shouldDebug.
	 */
	@Keep
	public abstract static class Debugging {
		public static boolean isEnabled() {
			return Logger.getShouldLog();
		}

		public static void shouldDebug(Context context, boolean shouldDebug) {
			Logger.setShouldLog(context, shouldDebug);
		}

		/**
		 * exportLog needs an Activity, while exportLogToCloud accepts any Context; both hand the
		 * work to Logger.
		 */
		public static void exportLog(Activity context){
            Logger.exportLog(context);
        }

		public static void exportLogToCloud(Context context){
           Logger.exportLogToCloud(context);
       }

		public static void showToast(Context context, String message){
			ToastHelper.show(context, message);
		}

		public static void showLog(String message){
			Logger.i(message);
		}
	}

	@Keep
	public abstract static class Analytics {

		public static void setAnalyticsDetails(AnalyticsDetails analyticDetails) {
			AdManager.getInstance().setAnalyticsDetails(analyticDetails);
		}

		/**
		 * Unlike the Debugging helpers, trackIAP and notifyAppInstall take no Context and pass
		 * SessionTracker the application context AdManager holds at call time.
		 */
		public static void trackIAP(InAppPurchaseDetail tracker) {
			SessionTracker.trackPurchase(AdManager.getInstance().getApplicationContext(), tracker);
		}

		public static void notifyAppInstall(){
			SessionTracker.notifyAppInstall(AdManager.getInstance().getApplicationContext());
		}
	}

	@Keep
	public abstract static class InGameAd {

		@Keep
		public interface IGADelegate {
			void igaAssetsReady(String campaignId, String assetType);

			void igaAssetsFailed(String campaignId, String assetType);
		}

        public static void setIGAServiceProvider(IGAServiceProvider igaServiceProvider){
            AdManager.getInstance().setIGAServiceProvider(igaServiceProvider);
        }

		public static void setDelegate(IGADelegate listener) {
			AdManager.getInstance().setIGADelegate(listener);
		}

		/**
		 * fetchAssets, trackFUClick and updateIGAData all call into whatever getIGAServiceProvider
		 * returns, which is the provider that setIGAServiceProvider handed to AdManager.
		 */
		public static void fetchAssets(String url) {
			AdManager.getInstance().getIGAServiceProvider().fetchAssets(url);
		}

		public static void trackFUClick(int rank, String appid) {
			AdManager.getInstance().getIGAServiceProvider().trackFUClick(rank, appid);
		}

		public static void updateIGAData(String value){
			AdManager.getInstance().getIGAServiceProvider().updateIGAData(value);
		}
	}

	@Keep
	public abstract static class Banner {

		@Keep
		public interface BannerAdDelegate {

			void bannerLoaded(String campaignId);

			void bannerLoadFailed(String campaignId, String errorMessage);
		}

		public static void setDelegate(BannerAdDelegate delegate) {
			AdManager.getInstance().setBannerAdDelegate(delegate);
		}

		/**
		 * The banner id and the view go to AdManager together; BannerAdDelegate declares
		 * bannerLoaded and bannerLoadFailed, each keyed by a campaign id.
		 */
		public static void loadBanner(String bannerId, TellalinBannerView container) {
			AdManager.getInstance().loadBanner(bannerId, container);
		}

		public static void shouldAutoRefresh(boolean autoRefresh) {
			AdManager.getInstance().shouldAutoRefresh(autoRefresh);
		}

		public static void destroyContainer(TellalinBannerView container) {
			AdManager.getInstance().destroyContainer(container);
		}
	}

	@Keep
	public abstract static class Interstitial {

		@Keep
		public interface InterstitialDelegate {

			void interstitialCachingCompleted(String campaignId, boolean isIncentive, double credit);

			void interstitialCachingFailed(String campaignId, boolean isIncentive, String errorMessage);

			void interstitialAvailabilityStatus(String campaignId, boolean isIncentive, boolean isAvailable);

			void interstitialDisplayed(String campaignId, boolean isIncentive);

			void interstitialClosed(String campaignId, boolean isIncentive);

			void interstitialFailedToShow(String campaignId, boolean isIncentive, String errorMessage);

			void interstitialCompleted(String campaignId, boolean isIncentive);

			void interstitialGratified(String campaignId, boolean isIncentive, double gratificationAmount);

			void interstitialSkipped(String campaignId, boolean isIncentive);
		}

		public static void setDelegate(InterstitialDelegate delegate) {
			AdManager.getInstance().setInterstitialDelegate(delegate);
		}

		/**
		 * Each call builds a fresh AdConfig with AdFormat.INTERSTITIAL. The flag is true in the
		 * Rewarded pair and false in the NonRewarded pair, so cacheRewarded("c1") followed by
		 * showRewarded("c1") yields two configs with the same id, flag and format.
		 */
		public static void cacheRewarded(String campaignId) {
			AdManager.getInstance().cacheAd(AdConfig.createWith(campaignId, true, AdFormat.INTERSTITIAL));
		}

		public static void showRewarded(String campaignId) {
			AdManager.getInstance().showAd(AdConfig.createWith(campaignId, true, AdFormat.INTERSTITIAL));
		}

		public static void cacheNonRewarded(String campaignId) {
			AdManager.getInstance().cacheAd(AdConfig.createWith(campaignId, false, AdFormat.INTERSTITIAL));
		}

		public static void showNonRewarded(String campaignId) {
			AdManager.getInstance().showAd(AdConfig.createWith(campaignId, false, AdFormat.INTERSTITIAL));
		}

		/**
		 * The caller chooses the rewarded flag directly. The method returns void;
		 * InterstitialDelegate declares interstitialAvailabilityStatus, which carries the same
		 * campaign id and flag plus an isAvailable value.
		 */
		public static void checkAdAvailability(String campaignId, boolean isIncentive){
			AdManager.getInstance().checkAdAvailability(AdConfig.createWith(campaignId, isIncentive, AdFormat.INTERSTITIAL));
		}
	}

	/**
	 * Mirrors Interstitial with AdFormat.VIDEO in every AdConfig; VideoAdDelegate's methods match
	 * InterstitialDelegate's one to one under a videoAd prefix.
	 */
	@Keep
	public abstract static class VideoAd {

		@Keep
		public interface VideoAdDelegate {

			void videoAdCachingCompleted(String campaignId, boolean isIncentive, double credit);

			void videoAdCachingFailed(String campaignId, boolean isIncentive, String errorMessage);

			void videoAdAvailabilityStatus(String campaignId, boolean isIncentive, boolean isAvailable);

			void videoAdDisplayed(String campaignId, boolean isIncentive);

			void videoAdClosed(String campaignId, boolean isIncentive);

			void videoAdFailedToShow(String campaignId, boolean isIncentive, String errorMessage);

			void videoAdCompleted(String campaignId, boolean isIncentive);

			void videoAdGratified(String campaignId, boolean isIncentive, double gratificationAmount);

			void videoAdSkipped(String campaignId, boolean isIncentive);
		}

		public static void setDelegate(VideoAdDelegate delegate) {
			AdManager.getInstance().setVideoAdDelegate(delegate);
		}

		public static void cacheRewarded(String campaignId) {
			AdManager.getInstance().cacheAd(AdConfig.createWith(campaignId, true, AdFormat.VIDEO));
		}

		public static void showRewarded(String campaignId) {
			AdManager.getInstance().showAd(AdConfig.createWith(campaignId, true, AdFormat.VIDEO));
		}

		public static void cacheNonRewarded(String campaignId) {
			AdManager.getInstance().cacheAd(AdConfig.createWith(campaignId, false, AdFormat.VIDEO));
		}

		public static void showNonRewarded(String campaignId) {
			AdManager.getInstance().showAd(AdConfig.createWith(campaignId, false, AdFormat.VIDEO));
		}

		public static void checkAdAvailability(String campaignId, boolean isIncentive){
			AdManager.getInstance().checkAdAvailability(AdConfig.createWith(campaignId, isIncentive, AdFormat.VIDEO));
		}
	}

}
