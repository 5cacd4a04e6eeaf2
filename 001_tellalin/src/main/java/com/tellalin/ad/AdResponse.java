/*
 * Parses a VAST XML document into the ad the SDK plays, then answers the campaign getters from the
 * fields it filled. load parses the text and takes its first Ad. While that ad is a Wrapper, load
 * keeps the wrapper's trackers and asks the callback for the document at its VASTAdTagURI, going
 * at most five documents deep. On an InLine ad it reads the trackers once more, and readInLine
 * fills the offer id, click-through, media files, tellalin extension values and skip offset. The
 * getters are meant for after load; most extension getters go through value, which returns a
 * default for a missing or empty name.
 */
package com.tellalin.ad;

import com.tellalin.ad.hotspot.Hotspot;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.CampaignRequestCallback;
import com.tellalin.vast.NetworkDebug;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A campaign served as a VAST document: its linear creative (media files, skip offset, click-through,
 * tracking events) and the Tellalin extension (an Extension element of type "tellalin" whose child
 * elements carry vc, gratification, viewability, overlay, interstitial, analytics, Nielsen and
 * comScore values under the names the JSON campaign uses). A Wrapper is followed to its ad, its
 * trackers added to the ad's.
 */
public class AdResponse implements Serializable {

    /** 0: an ad was read; 1: the document holds no ad; 2: it could not be read */
    private int status = 2;
    /**
     * The Ad element's id attribute, empty until an inline ad is read.
     */
    private String offerId = "";
    /**
     * Milliseconds; 0 when the Linear element or its skipoffset attribute is missing.
     */
    private int skipOffset;
    /**
     * Every MediaFile of the inline ad in document order; getMediaFiles and getCreatives both
     * return this same list, not a copy.
     */
    private final List<MediaFile> mediaFiles = new ArrayList<>();
    private String clickThroughUrl = "";
    /**
     * URLs by event name, gathered over every wrapper and then the inline ad, so a wrapper's
     * impression URLs come before the ad's own.
     */
    private final Map<String, List<String>> trackers = new HashMap<>();
    /**
     * Text of each child element of a tellalin Extension, keyed by element name; a name that
     * appears again later overwrites the earlier value.
     */
    private final Map<String, String> extension = new HashMap<>();

    /**
     * DOM getAttribute gives an empty string for a missing attribute, and getWidth and getHeight
     * report that as 0.
     */
    public static class MediaFile implements Serializable {
        private final String url;
        private final String width;
        private final String height;
        private final String type;
        private final String apiFramework;

        MediaFile(Element element) {
            url = element.getTextContent().trim();
            width = element.getAttribute("width");
            height = element.getAttribute("height");
            type = element.getAttribute("type");
            apiFramework = element.getAttribute("apiFramework");
        }

        public String getUrl() {
            return url;
        }

        public String getWidth() {
            return width.isEmpty() ? "0" : width;
        }

        public String getHeight() {
            return height.isEmpty() ? "0" : height;
        }
    }

    /**
     * Status stays 2 unless a step sets it: 1 as soon as a document holds no Ad, 0 once an inline
     * ad is read. Five wrappers in a row, or a null answer from the callback, end the loop with
     * status still 2. Any parse or read exception is logged and also gives 2, and trackers
     * gathered before it stay in the map.
     */
    public void load(String document, CampaignRequestCallback callback) {
        try {
            for (int depth = 0; depth < 5 && document != null; depth++) {
                Element vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(document.getBytes("UTF-8"))).getDocumentElement();
                // Only the first Ad in document order is used; any further ads are ignored.
                Element ad = first(vast, "Ad");
                if (ad == null) {
                    status = 1;
                    return;
                }
                Element wrapper = first(ad, "Wrapper");
                // A wrapper's trackers must be saved now, because the next round replaces this
                // document; for an inline ad the whole Ad element is searched.
                readTrackers(wrapper != null ? wrapper : ad);
                if (wrapper == null) {
                    readInLine(ad);
                    status = 0;
                    return;
                }
                // A missing VASTAdTagURI gives an empty string, which is still handed to the
                // callback.
                String next = text(wrapper, "VASTAdTagURI");
                NetworkDebug.log("following VAST wrapper to " + next);
                document = callback.request(next);
            }
        } catch (Exception e) {
            Logger.printStackTrace("cannot read the VAST document", e);
            status = 2;
        }
    }

    /**
     * getElementsByTagName searches all descendants, so this finds the tag at any depth, not only
     * among direct children.
     */
    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element != null ? element.getTextContent().trim() : "";
    }

    /**
     * Creates the event's list on first use; empty URLs are dropped, so a list never holds an
     * empty entry.
     */
    private void track(String event, String url) {
        if (!url.isEmpty()) {
            if (!trackers.containsKey(event)) {
                trackers.put(event, new ArrayList<String>());
            }
            trackers.get(event).add(url);
        }
    }

    /**
     * Impression URLs go under impression, ClickTracking under click, and each Tracking under its
     * event attribute, so a Tracking without one lands under the empty key.
     */
    private void readTrackers(Element ad) {
        NodeList impressions = ad.getElementsByTagName("Impression");
        for (int i = 0; i < impressions.getLength(); i++) {
            track("impression", impressions.item(i).getTextContent().trim());
        }
        NodeList tracking = ad.getElementsByTagName("Tracking");
        for (int i = 0; i < tracking.getLength(); i++) {
            Element event = (Element) tracking.item(i);
            track(event.getAttribute("event"), event.getTextContent().trim());
        }
        NodeList clicks = ad.getElementsByTagName("ClickTracking");
        for (int i = 0; i < clicks.getLength(); i++) {
            track("click", clicks.item(i).getTextContent().trim());
        }
    }

    /**
     * The descendant search means a MediaFile or ClickThrough anywhere under the Ad counts,
     * whichever creative holds it.
     */
    private void readInLine(Element ad) {
        offerId = ad.getAttribute("id");
        clickThroughUrl = text(ad, "ClickThrough");
        NodeList files = ad.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            mediaFiles.add(new MediaFile((Element) files.item(i)));
        }
        // Only Extension elements whose type is exactly tellalin are read, and only their direct
        // child elements; text and comment nodes between them are skipped.
        NodeList extensions = ad.getElementsByTagName("Extension");
        for (int i = 0; i < extensions.getLength(); i++) {
            Element tellalin = (Element) extensions.item(i);
            if ("tellalin".equals(tellalin.getAttribute("type"))) {
                for (Node value = tellalin.getFirstChild(); value != null; value = value.getNextSibling()) {
                    if (value instanceof Element) {
                        extension.put(value.getNodeName(), value.getTextContent().trim());
                    }
                }
            }
        }
        Element linear = first(ad, "Linear");
        String skip = linear != null ? linear.getAttribute("skipoffset").trim() : "";
        // A percentage applies to the Duration as seconds × 1000 × percent / 100, which is seconds
        // × 10 × percent, so 25% of 00:00:20 gives 5000. A plain time such as 00:00:05.5 gives
        // 5500. A malformed value throws, and load turns that into status 2.
        skipOffset = skip.endsWith("%") ? (int) (seconds(text(linear, "Duration")) * 10 * Double.parseDouble(skip.replace("%", "")))
                : skip.isEmpty() ? 0 : (int) (seconds(skip) * 1000);
        NetworkDebug.log("VAST ad " + offerId + ": " + mediaFiles.size() + " media files, trackers " + trackers.keySet());
    }

    /**
     * HH:MM:SS(.mmm) in seconds.
     */
    private static double seconds(String time) {
        // Needs hours, minutes and seconds; only seconds may have a fraction, so 01:02:03.5 gives
        // 3723.5, and fewer than three parts throw.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60 + Double.parseDouble(parts[2].trim());
    }

    /**
     * A missing name and an empty value both give otherwise.
     */
    private String value(String name, String otherwise) {
        String value = extension.get(name);
        return value != null && !value.isEmpty() ? value : otherwise;
    }

    public int getStatus() {
        return status;
    }

    public String getOfferId() {
        return offerId;
    }

    /**
     * Milliseconds.
     */
    public int getSkipOffset() {
        return skipOffset;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * The creatives the ad plays: its media files.
     */
    public List<MediaFile> getCreatives() {
        return mediaFiles;
    }

    /**
     * True when any media file names VPAID as its apiFramework, compared without regard to case.
     */
    public boolean isVpaid() {
        for (MediaFile file : mediaFiles) {
            if ("VPAID".equalsIgnoreCase(file.apiFramework)) {
                return true;
            }
        }
        return false;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    /**
     * An absent or empty vc gives 0.0; any other text that is not a number throws
     * NumberFormatException.
     */
    public double getVc() {
        return Double.parseDouble(value("vc", "0"));
    }

    public String getGratificationTime() {
        return value("gratification_time", "0");
    }

    public String getGratificationMessage() {
        return value("gratification_info", "");
    }

    public String getViewabilityAction() {
        return value("viewability_action", "0");
    }

    public boolean is360() {
        // True for 1, or for true in any case; any other value, or none, gives false.
        return "1".equals(value("is360", "0")) || "true".equalsIgnoreCase(value("is360", ""));
    }

    public List<Hotspot> getHotspots() {
        return new ArrayList<>();
    }

    public String getOverlayUrl() {
        return value("overlay_url", "");
    }

    public double getOverlayDimensionRatio() {
        // Same fallback as getVc: absent or empty gives 0.0.
        return Double.parseDouble(value("overlay_dimension_ratio", "0"));
    }

    public String getExpiredOffers() {
        return value("invalid_cached_offerids", "");
    }

    /**
     * Drives the VPAID ad the script defines: handshake, init at the page's size, start, each of its
     * events handed to the app (TellalinVpaid), on the stored background.
     */
    private static final String VPAID_DRIVER = "<script>document.body.style.background='center/cover url('+TellalinVpaid.background()+')';"
            + "var ad=getVPAIDAd();ad.handshakeVersion('2.0');"
            + "['AdImpression','AdVideoStart','AdVideoComplete','AdSkipped','AdClickThru','AdStopped','AdUserClose'].forEach(function(e){"
            + "ad.subscribe(function(url){TellalinVpaid.event(e,url||'')},e)});"
            + "ad.subscribe(function(){ad.startAd()},'AdLoaded');"
            + "ad.initAd(window.innerWidth,window.innerHeight,'normal',-1,{AdParameters:''},"
            + "{slot:document.getElementById('slot'),videoSlot:document.getElementById('video'),videoSlotCanAutoPlay:true});</script>";

    /**
     * The HTML that shows the ad in a WebView: the extension's interstitial creative, else a page
     * that loads the media file of the preferred type (a VPAID script) and drives it, when asked for one.
     */
    public String getInterstitialCreative(boolean html, boolean interstitial, String creativePreference) {
        // An interstitial_creative from the extension always wins, and without html that value is
        // returned even when empty.
        String creative = value("interstitial_creative", "");
        if (!creative.isEmpty() || !html) {
            return creative;
        }
        // Takes the first media file whose type contains the preference, as javascript matches
        // application/javascript. The driver must come after the creative's script tag because it
        // calls getVPAIDAd, which the creative defines. It also looks up the slot and video ids
        // that the page declares.
        for (MediaFile file : mediaFiles) {
            if (file.type.contains(creativePreference)) {
                return "<html><body style=\"margin:0\"><div id=\"slot\"></div><video id=\"video\" style=\"width:100%\"></video>"
                        + "<script src=\"" + file.url + "\"></script>" + VPAID_DRIVER + "</body></html>";
            }
        }
        // No media file of the preferred type gives an empty string.
        return "";
    }

    public String getInterstitialBaseUrl() {
        return value("webview_base_url", "");
    }

    public String getMoatPartnerId() {
        return value("analytics_key", "");
    }

    public String getAnalytics() {
        return value("analytics", "");
    }

    public String getAnalyticsData() {
        return value("analytics_data", "");
    }

    public String getNielsenKey() {
        return value("nielsen_key", "");
    }

    public String getNielsenUrl() {
        return value("nielsen_url", "");
    }

    public String getNielsenCa() {
        return value("nielsen_ca", "");
    }

    public String getNielsenCi() {
        return value("nielsen_ci", "");
    }

    public String getNielsenCreativeId() {
        return value("nielsen_creative_id", "");
    }

    public String getNielsenPlacementId() {
        return value("nielsen_placement_id", "");
    }

    public String getComScoreCreativeId() {
        return value("comscore_creative_id", "");
    }

    public String getComScoreCampaignId() {
        return value("comscore_campaign_id", "");
    }

    public String getComScorePlacementId() {
        return value("comscore_placement_id", "");
    }
}
