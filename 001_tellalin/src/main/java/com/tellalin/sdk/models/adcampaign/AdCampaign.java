package com.tellalin.sdk.models.adcampaign;

import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.ad.hotspot.Hotspot;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.sdk.analytics.moat.ComScoreData;
import com.tellalin.sdk.analytics.moat.NielsenData;
import com.tellalin.sdk.models.VideoExtraAction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Information about an ad campaign <p> Hides the inner details of the ad
 * campaign. So, various kinds of campaigns can be managed through the same
 * object in the core logic. <p> The implementation of the various kinds of ad
 * campaigns are exposed through different classes.
 */
@Keep
public abstract class AdCampaign implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ad type chosen by the caller; each subclass constructor stores it here.
     */
    public int type = 0;

    // key data variables
    public String imageUrl = "";

    public String iconUrl = "";

    public int width = 0;

    public int height = 0;

    public int igaType = 0;

    public String igaFUClickUrl = "";

    public String igaFUClickTracker1 = "";

    public String igaFUClickTracker2 = "";

    private float overlayDimensionRatio;

    private String overlayUrl;


    /**
     * StubAdCampaign and ResponseAdCampaign read this from their response, so it fails until
     * setResponse has been called.
     */
    public abstract String getOfferId();

    /**
     * Url of the campaign's video creative.
     *
     * @return url string
     */
    public abstract String getCampaignFormUrl();

    /**
     * Skip offset in seconds: ResponseAdCampaign converts from milliseconds, DefaultAdCampaign
     * parses seconds, StubAdCampaign always returns 0.
     */
    public abstract int getSkip();

    public abstract float getVc();

    /**
     * Url of the page to load on user click of Video
     *
     * @return url string
     */
    public abstract String getVideoClickUrl();

    /**
     * Resolves the video URL using the given tracker parameter and pattern.
     *
     * @return formatted url string
     * @throws TellalinException
     */
    public abstract String getVideoUrl(Context context, String trackerParam, String pattern) throws TellalinException;

    /**
     * Is this an ad served along with a reward?
     */
    public abstract boolean isGratified();

    /**
     * Marks whether the ad is a rewarded ad.
     */
    public abstract void setGratified(boolean val);

    public abstract String getMoatPartnerId();

    /**
     * May return null: StubAdCampaign always does, while DefaultAdCampaign starts with an empty
     * map.
     */
    public abstract Map<String, String> getMoatAdIds();

    public abstract void setMoatAdIds(Map<String, String> moatAdIds);

    /**
     * Set a different skip value than what
     * is default within creative or not present in creative url.
     *
     * @param skip
     */
    public abstract void setSkip(int skip);

    /**
     * Get Trackers to be sent from AdCampaign.
     */
    public abstract Map<String, List<String>> getTrackers();

    /**
     * Default Image to pick up corresponding to the creative
     *
     * @return image url
     */
    public abstract String getInterstitialCreative();

    /**
     * Creative chosen for the given context.
     *
     * @param aC
     * @return url string
     */
    public abstract String getInterstitialCreative(Context aC);

    /**
     * Base URL of the interstitial creative.
     *
     * @return url string
     */
    public abstract String getInterstitialBaseUrl();

    /**
     * Time at which the reward is granted.
     */
    public abstract int getGratificationTime();

    /**
     * Optional reward message.
     */
    public abstract String getGratificationMessage();

    /**
     * Get extra action items corresponding for a Video ad.
     */
    public abstract List<VideoExtraAction> getVideoExtraActions();

    /**
     * Specifies if this video is a vpaid ad or not
     */
    public abstract boolean isVPAIDAd();

    /**
     * Records the playback status of the video.
     *
     * @param videoStatus
     */
    public abstract void setVideoPlaybackStatus(String videoStatus);

    public abstract String getVideoPlaybackStatus();

    /**
     * Values differ by subclass: DefaultAdCampaign defaults to "0", ResponseAdCampaign returns the
     * trimmed response value, StubAdCampaign returns "".
     */
    public abstract String getViewabilityAction();

    /**
     * Provide ability for the campaign object to deliver data to comscore.
     */
    public abstract ComScoreData getComScoreInfo();

    /**
     * Provide ability for campaign object to serve data to Nielsen
     *
     * @return data required for Nielsen
     */
    public abstract NielsenData getNielsenInfo();

    /**
     * Banner refresh rate.
     */
    public abstract int getBannerRefreshRate();

    /**
     * A miss is not handled alike: DefaultAdCampaign returns an EmptyAdCard, while
     * ResponseAdCampaign and StubAdCampaign return null, so callers must handle both.
     */
    public abstract AdCard getCard(int id);

    /**
     * Returns null when no card matches the id, and always in StubAdCampaign.
     */
    public abstract Map<String, List<String>> getCardTracker(int cardId);

    /**
     * Whether this is a 360 video.
     */
    public abstract boolean is360();

    /**
     * Hotspots shown on the video.
     */
    public abstract List<Hotspot> getHotspotList();

    /**
     * Height of the video creative.
     */
    public abstract double getVideoHeight();

    /**
     * Width of the video creative.
     */
    public abstract double getVideoWidth();

    /**
     * Url of the overlay image.
     */
    public abstract String getOverlayUrl();

    /**
     * DefaultAdCampaign and StubAdCampaign always return 0; ResponseAdCampaign takes it from the
     * response.
     */
    public abstract float getOverlayDimensionRatio();

    /**
     * Gets the title of the offer.
     *
     * @return - Offer Title string
     */
    public abstract String getOfferTitle();

}
