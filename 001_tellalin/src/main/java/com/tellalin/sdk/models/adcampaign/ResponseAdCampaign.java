/*
 * Campaign backed by an AdResponse: most getters read straight from the response. Moat ids, extra
 * actions, ComScore and Nielsen data, playback status, skip and cards are held in fields of this
 * object instead. setResponse must run before any delegating getter, since response starts null.
 * Getters that read media files use the first entry of getMediaFiles, so they need at least one
 * media file.
 */
package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.ad.AdResponse;
import com.tellalin.ad.hotspot.Hotspot;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.sdk.analytics.moat.ComScoreData;
import com.tellalin.sdk.analytics.moat.NielsenData;
import com.tellalin.sdk.models.VideoExtraAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResponseAdCampaign extends AdCampaign implements Serializable {

    private static final long serialVersionUID = 10L;

    private AdResponse response = null;

    private boolean gratified = false;

    /**
     * Add all moat partner ids required for MoatAd instantiation.
     */
    private Map<String, String> moatAdIds = null;

    /**
     * This field and the ComScore and Nielsen fields stay null until their setters run; nothing
     * copies them from the response.
     */
    private List<VideoExtraAction> videoExtraActions = null;

    /**
     * Provide ability for the campaign object to deliver data to comscore.
     *
     */
    private ComScoreData comScoreInfo = null;

    private String videoPlaybackStatus = "";

    private NielsenData nielsenInfo = null;

    /** Banner Ad **/
    private List<AdCard> cards = new ArrayList<>();

    /**
     * No method in this class assigns offerTitle, so getOfferTitle returns its starting empty
     * string.
     */
    private String offerTitle = "";

    /**
     * Holds whole seconds derived in setResponse; setSkip can later replace the value.
     */
    private int skip = 0;

    public ResponseAdCampaign(int pType) {
        this.type = pType;
    }

    /**
     * Stores the response and recomputes skip from it, overwriting any earlier setSkip value.
     * Integer division drops the remainder: an offset of 5500 gives 5, and 999 gives 0.
     */
    public void setResponse(AdResponse pResponse) {
        this.response = pResponse;
        // skip offset arrives in milliseconds
        skip = pResponse.getSkipOffset();
        if (skip != 0) {
            skip = skip / 1000;
        }
    }

    public AdResponse getResponse() {
        return this.response;
    }

    @Override
    public String getOfferId() {
        return response.getOfferId();
    }

    @Override
    public String getCampaignFormUrl() {
        // Takes the URL of the first media file; later files are not consulted.
        return response.getMediaFiles().get(0).getUrl();
    }

    @Override
    public int getSkip() {
        return skip;
    }

    @Override
    public void setSkip(int skip) {
        this.skip = skip;
    }

    @Override
    public boolean isGratified() {
        return gratified;
    }

    @Override
    public void setGratified(boolean val) {
        this.gratified = val;
    }

    @Override
    public float getVc() {
        // Narrows the response's value to float.
        return (float) response.getVc();
    }

    @Override
    public boolean isVPAIDAd() {
        return false;
    }

    @Override
    public String getVideoUrl(Context aC, String trackerParam, String pattern) throws TellalinException {
        // Resolves the same first-media-file URL that getCampaignFormUrl returns, passing false
        // and the caller's pattern to FileUtils.resolveUrl.
        return FileUtils.resolveUrl(
                aC,
                response.getMediaFiles().get(0).getUrl(),
                trackerParam,
                false,
                pattern);
    }

    // Interstitial
    @Override
    public String getInterstitialCreative() {
        // The interstitial members return empty strings; this campaign type does not read them
        // from the response.
        return "";
    }

    @Override
    public String getInterstitialBaseUrl() {
        return "";
    }

    @Override
    public String getInterstitialCreative(Context aContext) {
        return "";
    }

    @Override
    public String getVideoClickUrl() {
        return response.getClickThroughUrl();
    }

    @Override
    public String getMoatPartnerId() {
        return response.getMoatPartnerId();
    }

    @Override
    public Map<String, String> getMoatAdIds() {
        return moatAdIds;
    }

    @Override
    public void setMoatAdIds(Map<String, String> aMoatAdIdsMAP) {
        this.moatAdIds = aMoatAdIdsMAP;
    }

    @Override
    public Map<String, List<String>> getTrackers() {
        return this.response.getTrackers();
    }

    @Override
    public Map<String, List<String>> getCardTracker(int cardId) {
        // Relies on getCard returning null for an unknown id, so the result is then null rather
        // than an empty tracker map.
        AdCard card = getCard(cardId);
        if (card == null) return null;
        return card.getTrackers();
    }

    @Override
    public AdCard getCard(int cardId) {
        for (AdCard card : cards) {
            if (card.getId() == cardId) {
                return card;
            }
        }
        // Unlike DefaultAdCampaign, an unmatched id yields null here.
        return null;
    }

    /**
     * Returns the live list, which is the only way cards get added, since the class has no setter
     * for them.
     */
    public List<AdCard> getCards() {
        return cards;
    }

    @Override
    public int getGratificationTime() {
        // Parses the response's gratification time as a base-10 int; a non-numeric string such as
        // "abc" throws NumberFormatException to the caller.
        return Integer.parseInt(response.getGratificationTime());
    }

    @Override
    public String getGratificationMessage() {
        return response.getGratificationMessage();
    }

    @Override
    public List<VideoExtraAction> getVideoExtraActions() {
        return this.videoExtraActions;
    }

    public void setVideoExtraActions(List<VideoExtraAction> videoExtraActions) {
        this.videoExtraActions = videoExtraActions;
    }

    @Override
    public String getViewabilityAction() {
        // Trims surrounding whitespace, so " 1 " comes back as "1".
        return response.getViewabilityAction().trim();
    }

    @Override
    public ComScoreData getComScoreInfo() {
        return comScoreInfo;
    }

    public void setComScoreInfo(ComScoreData comScoreInfo) {
        this.comScoreInfo = comScoreInfo;
    }

    @Override
    public String getVideoPlaybackStatus() {
        return this.videoPlaybackStatus;
    }

    @Override
    public void setVideoPlaybackStatus(String videoPlaybackStatus) {
        this.videoPlaybackStatus = videoPlaybackStatus;
    }

    @Override
    public NielsenData getNielsenInfo() {
        return nielsenInfo;
    }

    public void setNielsenInfo(NielsenData nielsenInfo) {
        this.nielsenInfo = nielsenInfo;
    }

    @Override
    public int getBannerRefreshRate() {
        return 0;
    }

    @Override
    public boolean is360() {
        return response.is360();
    }

    @Override
    public List<Hotspot> getHotspotList() {
        return response.getHotspots();
    }


    @Override
    public String getOfferTitle() {
        return offerTitle;
    }


    @Override
    public double getVideoHeight() {
        // Width and height come from the first media file and are boxed with Double.valueOf before
        // being returned as double.
        return Double.valueOf(response.getMediaFiles().get(0).getHeight());
    }

    @Override
    public double getVideoWidth() {
        return Double.valueOf(response.getMediaFiles().get(0).getWidth());
    }

    @Override
    public String getOverlayUrl() {
        return response.getOverlayUrl();
    }

    @Override
    public float getOverlayDimensionRatio() {
        return (float) response.getOverlayDimensionRatio();
    }
}
