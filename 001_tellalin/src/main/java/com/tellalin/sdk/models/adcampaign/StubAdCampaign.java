/*
 * Campaign that keeps an AdResponse mainly for interstitial data: offer id, interstitial creative,
 * base URL and trackers are read from the response. Nearly every other getter returns a fixed
 * empty, zero, false or null value. setResponse must be called before the response-backed getters,
 * because response starts null. The setters for skip, moat ids and playback status accept a value
 * and discard it.
 */
package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.ad.AdResponse;
import com.tellalin.ad.hotspot.Hotspot;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.analytics.moat.ComScoreData;
import com.tellalin.sdk.analytics.moat.NielsenData;
import com.tellalin.sdk.models.VideoExtraAction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class StubAdCampaign extends AdCampaign implements Serializable {

    private static final long serialVersionUID = 11L;

    private AdResponse response = null;

    /**
     * No method assigns vc, so getVc returns its initial 0.
     */
    private float vc = 0;

    private boolean gratified = false;

    private String campaignName = "";

    private boolean vpaidAd = false;

    private boolean interactive = false;

    private String offerTitle = "";

    public StubAdCampaign(int pType) {
        this.type = pType;
    }

    public void setResponse(AdResponse pResponse) {
        this.response = pResponse;
    }

    /**
     * Skip is fixed at 0 and setSkip below ignores its argument, so a skip value cannot be set on
     * this type.
     */
    @Override
    public int getSkip() {
        return 0;
    }

    @Override
    public void setSkip(int aSkip) {

    }

    @Override
    public Map<String, String> getMoatAdIds() {
        return null;
    }

    @Override
    public void setMoatAdIds(Map<String, String> moatAdIds) {

    }

    @Override
    public boolean isVPAIDAd() {
        return vpaidAd;
    }

    /**
     * Stores the flag that isVPAIDAd reports.
     */
    public void setVpaidAd(boolean vpaidAd) {
        this.vpaidAd = vpaidAd;
    }

    @Override
    public String getCampaignFormUrl() {
        return "";
    }

    @Override
    public List<VideoExtraAction> getVideoExtraActions() {
        return null;
    }

    @Override
    public int getGratificationTime() {
        return 0;
    }

    /**
     * Card lookups return null for every id, so callers must handle a null card and a null tracker
     * map.
     */
    @Override
    public AdCard getCard(int cardId) {
        return null;
    }

    @Override
    public float getVc() {
        return this.vc;
    }

    @Override
    public String getVideoUrl(Context aC, String trackerParam, String pattern) throws TellalinException {
        return "";
    }

    @Override
    public NielsenData getNielsenInfo() {
        return null;
    }

    @Override
    public String getOfferId() {
        return response.getOfferId();
    }

    @Override
    public boolean isGratified() {
        return gratified;
    }

    @Override
    public void setGratified(boolean val) {
        this.gratified = val;
    }

    /**
     * The no-argument variant returns null, whereas the context variant below asks the response
     * for a creative.
     */
    @Override
    public String getInterstitialCreative() {
        return null;
    }

    /**
     * Reads the preference through TellalinStorage.getStore on each call rather than keeping a
     * copy.
     */
    @Override
    public String getInterstitialCreative(Context aContext) {
        // Passes the creative preference read from TellalinStorage for this context.
        return response.getInterstitialCreative(true, true, TellalinStorage.getStore(aContext).getCreativePreference());
    }

    @Override
    public String getInterstitialBaseUrl() {
        // This getter and getTrackers below read the response each time; nothing is copied into
        // this object.
        return this.response.getInterstitialBaseUrl();
    }

    @Override
    public Map<String, List<String>> getTrackers() {
        return this.response.getTrackers();
    }

    public void setInteractive(boolean val) {
        interactive = val;
    }

    /**
     * The playback status is discarded, and getVideoPlaybackStatus returns an empty string
     * regardless.
     */
    @Override
    public void setVideoPlaybackStatus(String videoResult) {

    }

    @Override
    public Map<String, List<String>> getCardTracker(int cardId) {
        return null;
    }

    @Override
    public String getViewabilityAction() {
        return "";
    }

    @Override
    public String getGratificationMessage() {
        return "";
    }

    @Override
    public String getVideoPlaybackStatus() {
        return "";
    }

    @Override
    public ComScoreData getComScoreInfo() {
        return null;
    }

    @Override
    public String getVideoClickUrl() {
        return "";
    }

    @Override
    public String getMoatPartnerId() {
        return "";
    }

    @Override
    public int getBannerRefreshRate() {
        return 0;
    }

    @Override
    public boolean is360() {
        return false;
    }

    @Override
    public List<Hotspot> getHotspotList() {
        return null;
    }

    /**
     * Size, overlay and 360 values are fixed at zero or false.
     */
    @Override
    public double getVideoHeight() {
        return 0;
    }

    @Override
    public double getVideoWidth() {
        return 0;
    }

    /**
     * offerTitle is never assigned in this class, so the empty string it starts with is returned.
     */
    @Override
    public String getOfferTitle() {
        return offerTitle;
    }

    @Override
    public String getOverlayUrl() {
        return "";
    }

    @Override
    public float getOverlayDimensionRatio() {
        return 0;
    }
}
