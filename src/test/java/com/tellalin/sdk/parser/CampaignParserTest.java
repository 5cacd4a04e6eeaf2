/*
 * Checks the rules by which CampaignParser accepts or rejects a campaign answer, and what it reads
 * into a DefaultAdCampaign. `parse` wraps one campaign object in a JSON answer with a status, and
 * `network(type)` supplies the network type, which decides some rules. Every call uses a rewarded
 * video config.
 */
package com.tellalin.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.tellalin.TestSupport;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.DefaultAdCampaign;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the campaign answers are read by.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignParserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AdConfig rewardedVideo = AdConfig.createWith("screen", true, AdFormat.VIDEO);

    /**
     * Only `network_type` varies between tests; the assertion messages treat 1 as an offer network
     * and 2 as another.
     */
    private static AdNetworkInfo network(int type) throws Exception {
        return new AdNetworkInfo(new JSONObject().put("network_type", type).put("ad_format", 1));
    }

    private DefaultAdCampaign parse(String status, JSONObject campaign, int networkType) throws Exception {
        // The answer shape is a status string plus an `others` array holding the single campaign.
        String answer = new JSONObject().put("status", status).put("others", new JSONArray().put(campaign)).toString();
        return CampaignParser.parseCampaign(answer, context, network(networkType), rewardedVideo);
    }

    /**
     * The smallest accepted video. `vc` is given as the string "12" and read back as 12f.
     */
    private static JSONObject video() throws Exception {
        return new JSONObject().put("campaign_form_type", "video").put("campaign_form_url", "https://m/v.mp4")
                .put("offer_id", "o-1").put("vc", "12");
    }

    @Test
    public void statusOfferIdAndFormUrlDecideWhetherThereIsACampaign() throws Exception {
        assertNotNull(parse("1", video(), 1));
        assertNull(parse("0", video(), 1));
        assertNull("an offer network needs the offer id", parse("1", video().put("offer_id", ""), 1));
        assertNull("a video needs its form url", parse("1", video().put("campaign_form_url", ""), 1));
        // JSONObject's `put` returns and changes the same object, so the `put` at 490 alters this
        // same interstitial, while `video()` always builds a fresh one.
        JSONObject interstitial = video().put("campaign_form_type", "interstitial").put("campaign_form_url", "")
                .put("interstitial_creative", "<html></html>");
        assertNotNull("an offer network's interstitial needs no form url", parse("1", interstitial, 1));
        assertNull("other networks need one for every form", parse("1", interstitial, 2));
        assertNull("an interstitial needs its creative", parse("1", interstitial.put("interstitial_creative", ""), 1));
        // `landingUrl` is read from a private field by reflection.
        assertEquals("https://land", TestSupport.get(parse("1", video().put("landing_url", "https://land").put("video_time", "30"), 1), "landingUrl"));
    }

    @Test
    public void aVastAnswerNeedsAnOfferIdAndAMediaFile() throws Exception {
        // `%s` takes the MediaFiles content, and the Ad's id attribute supplies the offer id.
        String vast = "<VAST version=\"3.0\"><Ad id=\"o-9\"><InLine><Creatives><Creative><Linear><Duration>00:00:20</Duration>"
                + "<MediaFiles>%s</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        String media = "<MediaFile type=\"video/mp4\">https://m/v.mp4</MediaFile>";
        assertNotNull(CampaignParser.fetchCampaign(String.format(vast, media), context, network(1), rewardedVideo));
        // A media file holding only a space counts as missing, as does removing the Ad id at 501.
        assertNull(CampaignParser.fetchCampaign(String.format(vast, "<MediaFile type=\"video/mp4\"> </MediaFile>"), context, network(1), rewardedVideo));
        assertNull(CampaignParser.fetchCampaign(String.format(vast, media).replace(" id=\"o-9\"", ""), context, network(1), rewardedVideo));
    }

    @Test
    public void skipCardsTrackersAndExtraActionsAreRead() throws Exception {
        // `clicks` and `creativeView`, like `cards`, `trackers` and `extra_actions` below, are
        // passed as JSON text inside strings, which the parser reads again.
        JSONObject card = new JSONObject().put("id", "2").put("url", "https://m/end.png").put("creativeType", "video")
                .put("fallback_url", "https://m/end.mp4").put("duration", "00:00:04")
                .put("clicks", new JSONObject().put("clickThrough", "https://store").put("clickTracking", new JSONArray().put("https://t/c")).toString())
                .put("creativeView", new JSONArray().put("https://t/v").toString());
        // A card without a url is dropped, which leaves one card.
        JSONObject noUrl = new JSONObject().put("id", "1");
        // A skip of "00:00:15" becomes 15 seconds.
        DefaultAdCampaign campaign = parse("1", video().put("skip", "00:00:15")
                .put("cards", new JSONArray().put(card).put(noUrl).toString())
                .put("trackers", new JSONObject().put("start", new JSONArray().put(" https://t/s ")).toString())
                .put("extra_actions", new JSONArray().put(new JSONObject().put("action", "https://a").put("icon", "https://i")
                        .put("click_tracker", new JSONArray().put("https://t/x"))).toString()), 1);
        assertEquals(15, campaign.getSkip());
        assertEquals(12f, campaign.getVc(), 0);
        assertEquals(1, campaign.getCards().size());
        // `getCard` and `getCardTracker` look a card up by its id, here "2".
        assertEquals("https://m/end.mp4", campaign.getCard(2).getFallbackUrl());
        assertEquals("https://t/c", campaign.getCardTracker(2).get(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription()).get(0));
        assertEquals("https://t/v", campaign.getCardTracker(2).get(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription()).get(0));
        // The tracker URL's surrounding spaces are trimmed.
        assertEquals("https://t/s", campaign.getTrackers().get("start").get(0));
        // The extra action's id is the campaign's offer id, not a field of the action.
        assertEquals("o-1", campaign.getVideoExtraActions().get(0).getActionId());
        assertEquals("https://t/x", campaign.getVideoExtraActions().get(0).getActionParams().get(0));
        // a skip given in minutes is not taken
        assertEquals(0, parse("1", video().put("skip", "00:01:05"), 1).getSkip());
    }

    @Test
    public void nielsenDataNeedsKeyUrlClientAndCampaign() throws Exception {
        JSONObject nielsen = video().put("nielsen_key", "k").put("nielsen_url", "https://n").put("nielsen_ci", "c");
        // With key, url and client but no `nielsen_ca`, the url stays null; adding the campaign id
        // fills the info.
        assertNull(parse("1", nielsen, 1).getNielsenInfo().getUrl());
        assertEquals("ca-1", parse("1", nielsen.put("nielsen_ca", "ca-1"), 1).getNielsenInfo().getCampaignId());
    }
}
