/*
 * Concrete campaign whose values are filled field by field by its callers, mostly through
 * Lombok-generated getters and setters that answer the abstract AdCampaign methods. Skip and vc
 * can also be set from strings; a parsing failure is logged and leaves the previous value. Members
 * for 360 video, hotspots, overlays and video size return fixed defaults, and card lookups search
 * the cards list by id.
 */
package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.ad.hotspot.Hotspot;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.sdk.analytics.moat.ComScoreData;
import com.tellalin.sdk.analytics.moat.NielsenData;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.VideoExtraAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class DefaultAdCampaign extends AdCampaign implements Serializable {

    private static final long serialVersionUID = 4L;

    /**
     * Lombok generates getOfferId and setOfferId here, which satisfy the abstract getter; the same
     * pattern covers the other annotated fields.
     */
    @Getter
    @Setter
    private String offerId = "";

    @Getter
    @Setter
    private String campaignFormUrl = "";

    private String landingUrl = "";

    @Getter
    @Setter
    private String videoClickUrl = "";


    private int skip = 0;

    @Getter
    @Setter
    private float vc = 0;

    /**
     * For a boolean field Lombok names the getter isGratified, which matches the abstract method.
     */
    @Getter
    @Setter
    private boolean gratified = false;

    /**
     * Add all moat partner ids required for MoatAd instantiation.
     */
    @Getter
    @Setter
    private String moatPartnerId = "";

    @Getter
    @Setter
    private Map<String, String> moatAdIds = new HashMap<String, String>();

    /** Interstitial Ad **/

    @Getter
    @Setter
    private String interstitialCreative = "";

    @Getter
    @Setter
    private int gratificationTime = 0;

    @Getter
    @Setter
    private String gratificationMessage = "";

    @Getter
    @Setter
    private String interstitialBaseUrl = "";

    @Getter
    @Setter
    private Map<String, List<String>> trackers = new HashMap<String, List<String>>();

    /** Video Ad **/

    @Getter
    @Setter
    private List<VideoExtraAction> videoExtraActions = new ArrayList<VideoExtraAction>();

    private boolean vpaidAd = false;

    @Getter
    @Setter
    private ComScoreData comScoreInfo = new ComScoreData();

    @Getter
    @Setter
    private String viewabilityAction = "0";

    @Getter
    @Setter
    private String videoPlaybackStatus = "";

    @Getter
    @Setter
    private NielsenData nielsenInfo = new NielsenData();

    /** Banner Ad **/

    @Getter
    private List<AdCard> cards = new ArrayList<AdCard>();

    /** 360 Video Ad **/

    private boolean is360Enabled = false;

    /**
     * 60*1000 gives a default of 60000 unless a setter call changes it.
     */
    @Getter
    @Setter
    private int bannerRefreshRate = 60*1000;

    /**
     * Lombok does not generate a setter here because setOfferTitle is written out below, so the
     * empty check in that method applies.
     */
    @Getter
    @Setter
    private String offerTitle = "";


    // Various ad types
    public DefaultAdCampaign(int type) {
        this.type = type;
    }


    @Override
    public int getSkip() {
        return this.skip;
    }

    @Override
    public void setSkip(int skip) {
        this.skip = skip;
    }

    /**
     * Null input is ignored entirely; an empty string resets skip to 0; a value containing a colon
     * goes to parseSkipTime; anything else is read as a whole number. Examples: "5" gives 5,
     * "00:00:07" gives 7 and "00:01:07" gives 0. "abc" throws inside the try, is logged, and
     * leaves skip at its previous value.
     */
    public void setSkipFromString(String skip) {
        if (skip != null) {
            try {
                if (!StringUtils.isNotEmpty(skip)) {
                    this.skip = 0;
                } else if (skip.contains(":")) {
                    this.skip = this.parseSkipTime(skip);
                } else {
                    this.skip = Integer.parseInt(skip);
                }
            } catch (Exception ex) {
                Logger.printStackTrace(ex);
            }
        }
    }

    /**
     * Skip Time is of the format HH:MM:ss. Only the seconds are used;
     * if minutes or hours are set, 0 is returned.
     */
    private int parseSkipTime(String pSkipTime) {
        // HH:MM:ss
        String s = pSkipTime.trim();
        // Only a string with exactly three parts is read; "01:07" has two parts and falls through
        // to return 0. A non-numeric part throws NumberFormatException, which setSkipFromString
        // catches.
        String[] st = s.split(":");
        int hh = 0;
        int mm = 0;
        int ss = 0;
        if (st.length == 3) {
            hh = Integer.parseInt(st[0].trim());
            mm = Integer.parseInt(st[1].trim());
            ss = Integer.parseInt(st[2].trim());
            if (hh == 0 && mm == 0) {
                return ss;
            } else {
                Logger.d("Skip time is coming in minutes and hours .. fix it .. " + s);
            }
        }
        return 0;
    }

    /**
     * A null or unparsable string leaves vc unchanged; for example, "2.5" stores 2.5f, while "two"
     * is logged and ignored.
     */
    public void setVcFromString(String vc) {
        if (vc != null) {
            try {
                this.vc = Float.parseFloat(vc);
            } catch (Exception ex) {
                Logger.printStackTrace(ex);
            }
        }
    }

    @Override
    public String getVideoUrl(Context aC, String trackerParam, String pattern) throws TellalinException {
        // Resolves the stored campaignFormUrl, passing false and the caller's pattern to
        // FileUtils.resolveUrl.
        return FileUtils.resolveUrl(aC, campaignFormUrl, trackerParam, false, pattern);
    }


    /********************************************** Video AD **********************************************/

    @Override
    public void setVideoPlaybackStatus(String videoResult) {
        this.videoPlaybackStatus = videoResult;
    }

    // Interstitial
    @Override
    public String getInterstitialCreative(Context aContext) {
        // The context variant returns null here, even though the no-argument Lombok getter returns
        // the interstitialCreative field.
        return null;
    }

    @Override
    public boolean isVPAIDAd() {
        return vpaidAd;
    }

    // Banner
    @Override
    public Map<String, List<String>> getCardTracker(int cardId) {
        // Returns the trackers of the first card whose id matches, or null when none does. getCard
        // below instead falls back to an EmptyAdCard.
        for (AdCard card : cards) {
            if (card.getId() == cardId) {
                return card.getTrackers();
            }
        }
        return null;
    }

    @Override
    public AdCard getCard(int cardId) {
        for (AdCard card : cards) {
            if (card.getId() == cardId) {
                return card;
            }
        }
        // Callers therefore always get a non-null card, even for an unknown id.
        return new EmptyAdCard();
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    /**
     * These 360, hotspot, size and overlay overrides return fixed values and read no field.
     */
    @Override
    public boolean is360() {
        return false;
    }

    @Override
    public List<Hotspot> getHotspotList() {
        return null;
    }

    @Override
    public double getVideoHeight() {
        return 0.0;
    }

    @Override
    public double getVideoWidth() {
        return 0.0;
    }

    @Override
    public String getOverlayUrl() {
        return null;
    }

    @Override
    public float getOverlayDimensionRatio() {
        return 0.0F;
    }


    @Override
    public String getOfferTitle() {
        return offerTitle;
    }


    public void setOfferTitle(String offerTitle) {
        if (StringUtils.isNotEmpty(offerTitle)) {
            this.offerTitle = offerTitle;
        }
    }
}
