/*
 * Requests Millennial inline banners into the first container of a banner unit, one request per
 * AdConfig. loadBanner creates an InlineAd on that container, sizes it with getBannerSize and
 * registers a fresh BannerListener for the config in listenerMap. The listener passes the first of
 * success or failure to the callback of its own load, and on success records the ad in bannerMap,
 * which makes later loads of that config fail. notifyCachingTimeout marks the config's current
 * listener so its late result is dropped. destroyBanner clears both map entries, and the listener
 * calls it when the ad leaves the application.
 */
package com.tellalin.thirdparty.Millennial;

import android.util.Log;

import com.millennialmedia.InlineAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads Millennial inline banners into a Tellalin banner container, keyed by AdConfig. A config
 * enters bannerMap only after its request succeeds.
 */
public class MillennialBannerManager {
	private static final String TAG = MillennialBannerManager.class.getName();
	private Map<AdConfig, InlineAd> bannerMap = new HashMap<AdConfig, InlineAd>();
	/**
	 * Holds the listener of the latest load of each config so a timeout can reach it. The entry is
	 * added only after request returns without throwing.
	 */
	private Map<AdConfig, BannerListener> listenerMap = new HashMap<AdConfig, BannerListener>();
	
	public void loadBanner(final AdConfig config, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callBacks, String placementId) {
        Log.i(TAG, "Load Banner called !!");
        // Only a loaded banner blocks a new load. A config whose request is still pending is not
        // in bannerMap, so a second load goes ahead and its listener replaces the first in
        // listenerMap.
        if (this.bannerMap.get(config) != null) {
            callBacks.onFailure(" Banner Already showing");
            return;
        }
        // Each load's listener reports to that load's callback.
        final BannerListener mmBannerListener = new BannerListener(config, callBacks);
        try {
        	// Only the first container is used. An empty list throws here, and the catch below
        	// reports that as a failure.
        	TellalinBannerView container = bannerUnit.getContainerList().get(0);
            InlineAd inlineAd = InlineAd.createInstance(placementId, container);
            inlineAd.setListener(mmBannerListener);
            InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata()
                    .setAdSize(getBannerSize(config));
            inlineAd.request(inlineAdMetadata);
            listenerMap.put(config, mmBannerListener);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            // Also drops a listener left by an earlier load of the same config, so a later timeout
            // for this config reaches no listener.
            listenerMap.remove(config);
            callBacks.onFailure("Banner Caching Failed");
        }
    }
	
	/**
	 * Returns the largest size, in the order below, whose height and width both fit within the
	 * configured slot. When none fit, SMART_BANNER is returned.
	 */
	private InlineAd.AdSize getBannerSize(AdConfig config) {
        // The sizes are tried from largest to smallest. A slot tall and wide enough for
        // LEADERBOARD but shorter than MEDIUM_RECTANGLE skips the first check and gets
        // LEADERBOARD. A slot smaller than BANNER in either dimension gets SMART_BANNER.
        int height = config.sHeight;
        int width = config.sWidth;
        if (height >= InlineAd.AdSize.MEDIUM_RECTANGLE.height && width >= InlineAd.AdSize.MEDIUM_RECTANGLE.width) {
            return InlineAd.AdSize.MEDIUM_RECTANGLE;
        }
        if (height >= InlineAd.AdSize.LEADERBOARD.height && width >= InlineAd.AdSize.LEADERBOARD.width) {
            return InlineAd.AdSize.LEADERBOARD;
        }
        if (height >= InlineAd.AdSize.LARGE_BANNER.height && width >= InlineAd.AdSize.LARGE_BANNER.width) {
            return InlineAd.AdSize.LARGE_BANNER;
        }
        if (height >= InlineAd.AdSize.FULL_BANNER.height && width >= InlineAd.AdSize.FULL_BANNER.width) {
            return InlineAd.AdSize.FULL_BANNER;
        }
        if (height >= InlineAd.AdSize.BANNER.height && width >= InlineAd.AdSize.BANNER.width) {
            return InlineAd.AdSize.BANNER;
        }
        if (height >= InlineAd.AdSize.SMART_BANNER.height && width >= InlineAd.AdSize.SMART_BANNER.width) {
            return InlineAd.AdSize.SMART_BANNER;
        }
        return InlineAd.AdSize.SMART_BANNER;
    }
	
	public void destroyBanner(AdConfig config) {
        // Acts only on a config whose request succeeded. A pending load keeps its listener, so a
        // timeout can still reach it.
        if (this.bannerMap.get(config) != null) {
            Log.d(TAG, "Banner destroyed");
            this.bannerMap.remove(config);
            this.listenerMap.remove(config);
        }
    }
	
	/**
	 * Invokes no callback itself. It only silences the config's current listener, so a later
	 * success neither reports nor enters bannerMap.
	 */
	public void notifyCachingTimeout(AdConfig config) {
        String message = "Time Out In Fetching Banner";
        Log.e(TAG, message);
        BannerListener listener = this.listenerMap.get(config);
        if (listener != null) {
            listener.notifyTimeout();
        }
    }
	
	private class BannerListener implements InlineAd.InlineListener {
	    private final AdConfig config;
	    private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
	    /**
	     * True once this load has reported an outcome or timed out. Each later success or failure
	     * is ignored.
	     */
	    private boolean isTimedOut;

	    BannerListener(AdConfig con, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
	        this.config = con;
	        this.callback = callback;
	    }

	    public void onRequestSucceeded(InlineAd inlineAd) {
	        Log.i(TAG, "Banner Fetched ! ");
	        if (!isTimedOut) {
	            isTimedOut = true;
	            // The callback runs before the ad is put into bannerMap, so code inside onSuccess
	            // still sees the config as not loaded.
	            callback.onSuccess(null);
	            bannerMap.put(config, inlineAd);
	        }
	    }

	    /**
	     * A failure adds nothing to bannerMap, so the same config can be loaded again at once.
	     */
	    public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
	        if (!isTimedOut) {
	            Log.e(TAG, "Banner load failed " + errorStatus.getDescription());
	            isTimedOut = true;
	            callback.onFailure("Banner Load Failed " + errorStatus.getDescription());
	        }
	    }

	    public void onClicked(InlineAd inlineAd) {
	    }

	    public void onResize(InlineAd inlineAd, int width, int height) {
	    }

	    public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
	    }

	    public void onExpanded(InlineAd inlineAd) {
	    }

	    public void onCollapsed(InlineAd inlineAd) {
	    }

	    public void onAdLeftApplication(InlineAd inlineAd) {
	        // Clears the config's map entries, so the next loadBanner for it requests a new ad.
	        destroyBanner(this.config);
	    }

	    void notifyTimeout() {
	        isTimedOut = true;
	    }
	}
}
