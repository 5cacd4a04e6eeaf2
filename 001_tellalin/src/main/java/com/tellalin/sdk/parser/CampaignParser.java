/*
 * Turns an ad server's campaign response into campaign objects along two paths. parseCampaign
 * reads the JSON itself: it writes SDK-wide settings (cache limits, skip-confirm texts,
 * viewability, timeouts) to TellalinStorage and AdManager.expiredOffers, then builds a
 * DefaultAdCampaign from an entry of "others" when status is "1". fetchCampaign instead lets
 * AdResponse.load parse the text and, on status 0, builds a StubAdCampaign for VPAID or a
 * ResponseAdCampaign with Moat, comScore and Nielsen data that is then cached and reported.
 * Private helpers turn nested card, tracker, extra-action and Moat JSON into lists and maps.
 */
package com.tellalin.sdk.parser;

import android.content.Context;

import com.tellalin.ad.AdResponse;
import com.tellalin.vast.NetworkDebug;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.CampaignCache;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.app.pokktsdk.util.TimeUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.ComScoreData;
import com.tellalin.sdk.analytics.moat.MoatAdIds;
import com.tellalin.sdk.analytics.moat.NielsenData;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.AnalyticsReporter;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.CalendarEvent;
import com.tellalin.sdk.models.VideoExtraAction;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.models.adcampaign.CampaignFactory;
import com.tellalin.sdk.models.adcampaign.DefaultAdCampaign;
import com.tellalin.sdk.models.adcampaign.EmptyAdCard;
import com.tellalin.sdk.models.adcampaign.ResponseAdCampaign;
import com.tellalin.sdk.models.adcampaign.StubAdCampaign;
import com.tellalin.sdk.net.CampaignRequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods are static and the class keeps no fields; the only state it writes lives in
 * TellalinStorage, AdManager.expiredOffers and the campaign objects it returns.
 */
@SuppressWarnings("ALL")
public final class CampaignParser {

    /**
     *
     * @param mCampResponse
     * @return DefaultAdCampaign
     */
    public static DefaultAdCampaign parseCampaign(String mCampResponse, Context mContext, AdNetworkInfo mAdNetworkInfo, AdConfig mAdConfig) {
        // Every exception below ends in the catch at the bottom and makes the method return null.
        // This includes the TellalinException thrown for a missing form url, offer id or interstitial
        // creative.
        try {
            JSONObject jsonCampaign = new JSONObject(mCampResponse);

            String status = jsonCampaign.optString("status");
            String message_of_status = jsonCampaign.optString("message");

            // getJSONArray throws when "others" is missing or not an array, and that happens
            // before any setting below is stored, so such a response changes no stored setting and
            // the method returns null.
            JSONArray others = jsonCampaign.getJSONArray("others");

            // optInt and optString give the default when the key is absent, so a response without
            // these keys stores a TTL of 3 and a max of "3". An explicitly empty max_cached_videos
            // skips the store and keeps the earlier value.
            int tellalinVideoCacheTTL = jsonCampaign.optInt("video_cache_ttl", 3);
            String MAX_CACHED_VIDEOS_STRING = jsonCampaign.optString("max_cached_videos", "3").trim();
            if (StringUtils.isNotEmpty(MAX_CACHED_VIDEOS_STRING)) {
                TellalinStorage.getStore(mContext).setMaxCachedVideos(MAX_CACHED_VIDEOS_STRING);
            }
            TellalinStorage.getStore(mContext).setVideoCacheTtl(tellalinVideoCacheTTL);

            // Overwritten on every parse, with "" when the key is absent; fetchCampaign writes the
            // same static field from its own response.
            AdManager.expiredOffers = jsonCampaign.optString("invalid_cached_offerids", "").trim();

            /* PARSE NOTIFICATION PULL FREQUENCY */
            String notification_pull_frequency = jsonCampaign.optString("notification_pull_frequency", "60").trim();
            if (StringUtils.isNotEmpty(notification_pull_frequency)) {
                // Integer.parseInt throws on text such as "60s", which sends the whole parse to
                // the outer catch; "60" is stored as 60.
                TellalinStorage.getStore(mContext).setNotificationPullFrequency(Integer.parseInt(notification_pull_frequency));
            }
            /* END */

            /* PARSE BRANDING */
            String tellalinBranding = jsonCampaign.optString("branding", "").trim();
            if (StringUtils.isNotEmpty(tellalinBranding)) {
                TellalinStorage.getStore(mContext).setBranding(tellalinBranding);
            }
            /*END*/

            int skipConfirmShowDialog = jsonCampaign.optInt("skip_confirm_show_dialog");
            // Stored without an emptiness check, so a response without the key resets the stored
            // value to 0; show_mute, track_viewability and back_disable_flag below behave the same
            // with their own defaults.
            TellalinStorage.getStore(mContext).setSkipConfirmShowDialog(skipConfirmShowDialog);

            /* PARSE SKIP_CONFIRM_MESSAGE */
            String skipConfirmMessage = jsonCampaign.optString("skip_confirm_message", "").trim();
            if (StringUtils.isNotEmpty(skipConfirmMessage)) {
                TellalinStorage.getStore(mContext).setSkipConfirmMessage(skipConfirmMessage);
            }
            /*END*/

            /* PARSE SKIP_CONFIRM_YES_LABEL */
            String skipConfirmYesLabel = jsonCampaign.optString("skip_confirm_yes_label", "").trim();
            if (StringUtils.isNotEmpty(skipConfirmYesLabel)) {
                TellalinStorage.getStore(mContext).setSkipConfirmYesLabel(skipConfirmYesLabel);
            }
           /* END */

            /* PARSE SKIP_CONFIRM_NO_LABEL */
            String skipConfirmNoLabel = jsonCampaign.optString("skip_confirm_no_label", "").trim();
            if (StringUtils.isNotEmpty(skipConfirmNoLabel)) {
                TellalinStorage.getStore(mContext).setSkipConfirmNoLabel(skipConfirmNoLabel);
            }
            /*END*/

            /* PARSE SKIP_CONFIRM_TIMER_MESSAGE */
            String skipConfirmTimerMessage = jsonCampaign.optString("skip_confirm_timer_message", "").trim();
            if (StringUtils.isNotEmpty(skipConfirmTimerMessage)) {
                TellalinStorage.getStore(mContext).setSkipConfirmTimerMessage(skipConfirmTimerMessage);
            }
            /* END */

            /* PARSE INCENT MESSAGE */
            String incentMessage = jsonCampaign.optString("incent_message", "").trim();
            if (StringUtils.isNotEmpty(incentMessage)) {
                TellalinStorage.getStore(mContext).setIncentMessage(incentMessage);
            }
            /*END*/

            /* PARSE SHOW MUTE PARAMETER */
            int isMuteVisible = jsonCampaign.optInt("show_mute");
            TellalinStorage.getStore(mContext).setShowMute(isMuteVisible);
            /*END*/


            //Code to parse VPAID Background Image
            String vpaidBgImage = jsonCampaign.optString("vpaid_background_image","").trim();
            if(StringUtils.isNotEmpty(vpaidBgImage)){
                TellalinStorage.getStore(mContext).setVpaidBackgroundImage(vpaidBgImage);
            }


            // PARSE TRACK_VIEWABILITY = TRUE/FALSE
            boolean trackViewability = jsonCampaign.optBoolean("track_viewability",false);
            TellalinStorage.getStore(mContext).setTrackViewability(trackViewability);

            // PARSE VIEWABILITY_PAUSE_DURATION = 120 SECONDS
            int viewabilityPauseDuration = jsonCampaign.optInt("viewablity_pause_duration",120);
            TellalinStorage.getStore(mContext).setViewabilityPauseDuration(viewabilityPauseDuration);

            // PARSE VIEWABILITY_TEXT = VIDEO PAUSED
            String viewabilityText = jsonCampaign.optString("viewability_text","Video Paused");
            // Unlike the texts above, this value is neither trimmed nor checked for emptiness, so
            // an explicit empty string replaces the stored text.
            TellalinStorage.getStore(mContext).setViewabilityText(viewabilityText);

            // PARSE BACK DISABLE FLAG
            int backDisableFlag = jsonCampaign.optInt("back_disable_flag",0);
            TellalinStorage.getStore(mContext).setBackDisableFlag(backDisableFlag);

            /*PARSE HTTP REQUESTS TIMEOUT*/
            int http_requests_timeout = jsonCampaign.optInt("http_requests_timeout");
            // 0 comes back both for a missing key and for an explicit 0, and in either case the
            // stored timeout is left as it was.
            if(http_requests_timeout != 0) {
                TellalinStorage.getStore(mContext).setHttpRequestsTimeout(http_requests_timeout);
            }
            /*END*/

            DefaultAdCampaign defaultVideoCampaign;

            if (others != null && others.length() > 0) {
                //Parse all campaigns
                for (int i = 0; i < others.length(); ++i) {

                    // The cast throws ClassCastException for a non-object entry, which ends the
                    // parse with null.
                    JSONObject camp = (JSONObject) others.get(i);
                    // The cast relies on the factory handing back a DefaultAdCampaign for code 2;
                    // anything else throws and the method returns null.
                    defaultVideoCampaign = (DefaultAdCampaign) CampaignFactory.create(2);
                    if ("1".equalsIgnoreCase(status)) {

                        String campaignFormType = camp.optString("campaign_form_type").trim();
                        String campaignFormUrl = camp.optString("campaign_form_url", "").trim();
                        // For network type 1 the form url is mandatory only when the form type is
                        // "video"; for every other network type it is mandatory whatever the form
                        // type.
                        if (mAdNetworkInfo.getNetworkType() == 1) {
                            if ("video".equalsIgnoreCase(campaignFormType)) {
                                if (StringUtils.isNotEmpty(campaignFormUrl)) {
                                    defaultVideoCampaign.setCampaignFormUrl(campaignFormUrl);
                                } else {
                                    throw new TellalinException("No Campaign Available !");
                                }
                            }
                        } else {
                            if (StringUtils.isNotEmpty(campaignFormUrl)) {
                                defaultVideoCampaign.setCampaignFormUrl(campaignFormUrl);
                            } else {
                                throw new TellalinException("No Campaign Available !");
                            }
                        }

                        // Offer id, title and landing url are read only for network type 1; for
                        // other types the offer id stays as the fresh campaign holds it, and that
                        // value is what parseExtraTrackers later receives.
                        if (mAdNetworkInfo.getNetworkType() == 1) {
                            String mCurrentOfferId = camp.optString("offer_id").trim();
                            Logger.i("Current offer id: " + mCurrentOfferId);
                            if (StringUtils.isNotEmpty(mCurrentOfferId)) {
                                defaultVideoCampaign.setOfferId(mCurrentOfferId);
                                defaultVideoCampaign.setOfferTitle(camp.optString("offer_title", "").trim());
                                defaultVideoCampaign.setLandingUrl(camp.optString("landing_url", "").trim());
                            } else {
                                throw new TellalinException("Invalid offer id !");
                            }
                        }


                        /* PARSE NEW CARDS */
                        String cards = camp.optString("cards", "").trim();
                        if (StringUtils.isNotEmpty(cards)) {
                            // optString returns an array value as its JSON text, which is parsed
                            // back here; malformed text is not caught locally, so it fails the
                            // whole campaign.
                            JSONArray jsonCards = new JSONArray(cards);
                            for (int index = 0; index < jsonCards.length(); ++index) {
                                AdCard card = parseCard(jsonCards.optJSONObject(index));
                                // parseCard calls setId only when the card has a url, so cards
                                // whose id reads back as 0 are left out of the list.
                                if (card.getId() != 0) {
                                    defaultVideoCampaign.getCards().add(card);
                                }
                            }
                        }
                        /* END */

                        /* PARSE GRATIFICATION_INFO */
                        String gratification_info = camp.optString("gratification_info", "").trim();
                        // Gratification message and time are always set, as "" and 0 when the keys
                        // are absent.
                        defaultVideoCampaign.setGratificationMessage(gratification_info);
                        /* END */

                        /* PARSE GRATIFICATION_TIME */
                        int gratification_time = camp.optInt("gratification_time");
                        defaultVideoCampaign.setGratificationTime(gratification_time);
                        /* END */

                        /* PARSE INTERSTITIAL */
                        if ("interstitial".equalsIgnoreCase(campaignFormType)) {

                            String interstitialCreative = camp.optString("interstitial_creative").trim();
                            if (StringUtils.isNotEmpty(interstitialCreative)) {
                                defaultVideoCampaign.setInterstitialCreative(interstitialCreative);
                                // setVc is not called for rewarded ads further down, so a
                                // non-rewarded interstitial keeps this 0.0 value.
                                if (!mAdConfig.isRewarded) {
                                    defaultVideoCampaign.setVc(0.0F);
                                }
                            } else {
                                Logger.d("Invalid interstitial : " + interstitialCreative);
                                throw new TellalinException("Invalid Interstitial !");
                            }
                        }
                        /* END */

                        /* PARSE WEB PARAMS */
                        String webviewBaseUrl = camp.optString("webview_base_url").trim();
                        if (StringUtils.isNotEmpty(webviewBaseUrl)) {
                            defaultVideoCampaign.setInterstitialBaseUrl(webviewBaseUrl);
                        }
                        String viewabilityAction = camp.optString("viewability_action").trim();
                        if (StringUtils.isNotEmpty(viewabilityAction)) {
                            defaultVideoCampaign.setViewabilityAction(viewabilityAction);
                        }
                        // END WEB PARAMS

                        // PARSE MOAT DATA
                        if ("MOATANALYTICS".equals(camp.optString("analytics").trim())) {
                            String moatPartnerId = camp.optString("analytics_key").trim();
                            defaultVideoCampaign.setMoatPartnerId(moatPartnerId);
                            String analyticsData = camp.optString("analytics_data").trim();
                            if(StringUtils.isNotEmpty(analyticsData)) {
                                Map<String, String> moatIdentifiers = parseMoatData(analyticsData);
                                if (moatIdentifiers.size() > 0) {
                                    defaultVideoCampaign.setMoatAdIds(moatIdentifiers);
                                }
                            }
                            else{
                                Logger.i("MOAT data is Empty");
                            }
                        }
                        // END MOAT ANALYTICS


                        try {
                            /* PARSE NIELSEN DATA */
                            String nielsenKey = camp.optString("nielsen_key").trim();
                            String nielsenUrl = camp.optString("nielsen_url").trim();
                            String nielsenCi = camp.optString("nielsen_ci").trim();
                            String nielsenCa = camp.optString("nielsen_ca").trim();
                            String nielsenCreativeId = camp.optString("nielsen_creative_id").trim();
                            String nielsenPlacementId = camp.optString("nielsen_placement_id").trim();

                            // Key, url, ci and ca are required; creative id and placement id may
                            // be empty. The surrounding try keeps a failure here from discarding
                            // the campaign.
                            if (StringUtils.isNotEmpty(nielsenKey) && StringUtils.isNotEmpty(nielsenUrl) && StringUtils.isNotEmpty(nielsenCi) && StringUtils.isNotEmpty(nielsenCa)) {
                                NielsenData nielsenData = new NielsenData();
                                nielsenData.setCa(nielsenCa);
                                nielsenData.setCi(nielsenCi);
                                nielsenData.setKey(nielsenKey);
                                nielsenData.setUrl(nielsenUrl);
                                nielsenData.setCreativeId(nielsenCreativeId);
                                nielsenData.setPlacementId(nielsenPlacementId);
                                defaultVideoCampaign.setNielsenInfo(nielsenData);
                            }
                        } catch (Exception exception) {
                            Logger.printStackTrace("Could not parse Nielsen data", exception);
                        }

                        // PARSE COMSCORE DATA
                        if (mAdNetworkInfo.getAdFormat() == AdFormat.VIDEO.getValue()) {
                            try {
                                String creativeId = camp.optString("comscore_creative_id").trim();
                                String campaignId = camp.optString("comscore_campaign_id").trim();
                                String placementId = camp.optString("comscore_placement_id").trim();
                                if (StringUtils.isNotEmpty(creativeId) && StringUtils.isNotEmpty(campaignId) && StringUtils.isNotEmpty(placementId)) {
                                    ComScoreData comScoreData = new ComScoreData();
                                    comScoreData.setCreativeId(creativeId);
                                    comScoreData.setCampaignId(campaignId);
                                    comScoreData.setPlacementId(placementId);
                                    defaultVideoCampaign.setComScoreInfo(comScoreData);
                                }
                            } catch (Exception e) {
                                Logger.printStackTrace("Couldn't parse comScore data", e);
                            }
                        }

                        /* PARSE IN GAME ADS DATA */
                        if ("in_game_branding".equalsIgnoreCase(campaignFormType)) {
                            defaultVideoCampaign.imageUrl = camp.optString("image_url").trim();
                            defaultVideoCampaign.iconUrl = camp.optString("icon_url").trim();
                            defaultVideoCampaign.width = camp.optInt("width", 0);
                            defaultVideoCampaign.height = camp.optInt("height", 0);
                            defaultVideoCampaign.igaType = camp.optInt("iga_type", 0);
                            defaultVideoCampaign.igaFUClickUrl = camp.optString("click_thru_url").trim();
                            JSONArray jsonArrayOfFu = camp.optJSONArray("iga_fu_click1_urls");
                            if (jsonArrayOfFu != null && jsonArrayOfFu.length() > 0) {
                                // Only the first URL of each click-tracker array is kept; an
                                // absent or empty array leaves the field unset.
                                defaultVideoCampaign.igaFUClickTracker1 = jsonArrayOfFu.optString(0);
                            }

                            jsonArrayOfFu = camp.optJSONArray("iga_fu_click2_urls");
                            if (jsonArrayOfFu != null && jsonArrayOfFu.length() > 0) {
                                defaultVideoCampaign.igaFUClickTracker2 = jsonArrayOfFu.optString(0);
                            }
                        }
                        /* END */


                        /* PARSE BANNER REFRESH RATE */
                        if (mAdNetworkInfo.getAdFormat() == AdFormat.BANNER.getValue()) {
                            try {
                                String bannerRefreshRate = camp.optString("banner_refresh_rate").trim();
                                if (StringUtils.isNotEmpty(bannerRefreshRate)) {
                                    // The server value is in seconds and is stored in
                                    // milliseconds: "30" becomes 30000. Non-numeric text is logged
                                    // and leaves the rate unset.
                                    defaultVideoCampaign.setBannerRefreshRate(Integer.parseInt(bannerRefreshRate) * 1000);
                                }
                            } catch (Exception exception) {
                                Logger.printStackTrace(exception);
                            }
                        }
                        /* END */


                        /* PARSE EXTRA_ACTION*/
                        try {
                            String extra_actions = camp.optString("extra_actions").trim();
                            // An absent extra_actions value yields an empty list rather than
                            // leaving the field unset.
                            if (!StringUtils.isNotEmpty(extra_actions)) {
                                List<VideoExtraAction> extraActionsList = new ArrayList<>();
                                defaultVideoCampaign.setVideoExtraActions(extraActionsList);
                            } else {
                                defaultVideoCampaign.setVideoExtraActions(parseExtraTrackers(defaultVideoCampaign.getOfferId(),extra_actions));
                            }
                        } catch (Exception exception) {
                            Logger.printStackTrace("Failed To Parse Actions !", exception);
                        }
                        /*END*/

                        /* PARSE SKIP_FROM & VC */
                        String skipFrom = camp.optString("skip", "").trim();
                        defaultVideoCampaign.setSkipFromString(skipFrom);
                        // The skip value is always set, vc only for rewarded ads, with "0" when
                        // the key is absent.
                        if (mAdConfig.isRewarded) {
                            String vc = camp.optString("vc", "0").trim();
                            defaultVideoCampaign.setVcFromString(vc);
                        }
                        /* END */

                        /* PARSE TELLALIN WEBVIEW CLICK URL */
                        String video_click_thru = camp.optString("video_click_thru", "").trim();
                        defaultVideoCampaign.setVideoClickUrl(video_click_thru);
                        /* END */

                        /* PARSE TRACKERS */
                        try {
                            // A malformed trackers value is logged and the campaign is still
                            // returned, without trackers.
                            defaultVideoCampaign.setTrackers(parseTrackers(camp));
                        } catch (Exception exception) {
                            Logger.printStackTrace("Failed To Parse Trackers !", exception);
                        }
                        /* END */

                        return defaultVideoCampaign;

                    } else {
                        Logger.i(message_of_status);
                    }
                }
            } else {
                Logger.i(message_of_status);
            }
        } catch (Exception exception) {

            Logger.printStackTrace(exception);

        }

        // Reached when status is not "1", when "others" is empty, or after any exception caught
        // above.
        return null;
    }


    /**
     * @param moatData
     * @return moatIdentifiers
     */
    public static Map<String, String> parseMoatData(String moatData) {
        String LEVEL1 = "level1";
        String LEVEL2 = "level2";
        String LEVEL3 = "level3";
        String LEVEL4 = "level4";
        String SLICER1 = "slicer1";
        String SLICER2 = "slicer2";
        Logger.d("Moat Analytics Data " + moatData);
        Map<String, String> moatIdentifiers = new HashMap<>();
        try {
            JSONObject jsonMoatData = new JSONObject(moatData);
            String level1 = jsonMoatData.optString(LEVEL1);
            if(StringUtils.isNotEmpty(level1)){
                moatIdentifiers.put(LEVEL1,level1);
            }
            String level2 = jsonMoatData.optString(LEVEL2);
            if(StringUtils.isNotEmpty(level2)){
                moatIdentifiers.put(LEVEL2,level2);
            }
            String level3 = jsonMoatData.optString(LEVEL3);
            if(StringUtils.isNotEmpty(level3)){
                moatIdentifiers.put(LEVEL3,level3);
            }
            String level4 = jsonMoatData.optString(LEVEL4);
            if(StringUtils.isNotEmpty(level4)){
                moatIdentifiers.put(LEVEL4,level4);
            }
            String slicer1 = jsonMoatData.optString(SLICER1);
            if(StringUtils.isNotEmpty(slicer1)){
                moatIdentifiers.put(SLICER1,slicer1);
            }
            String slicer2 = jsonMoatData.optString(SLICER2);
            if(StringUtils.isNotEmpty(slicer2)){
                moatIdentifiers.put(SLICER2,slicer2);
            }
        } catch (Exception exception) {
            Logger.printStackTrace("Failed To Parse Moat Data !", exception);
        }
        return moatIdentifiers;
    }

    /**
     * Always returns a card, even after a failure; fields set before an exception stay set.
     * Without a non-empty "url" the card is returned with none of these fields set, which
     * parseCampaign filters by id.
     */
    private static AdCard parseCard(JSONObject jsonCardParams) {
        AdCard card = new EmptyAdCard();
        try {
            String id = jsonCardParams.optString("id", "").trim();
            String skip = jsonCardParams.optString("duration", "");
            String thumbnail = jsonCardParams.optString("url", "").trim();
            String type = jsonCardParams.optString("creativeType", "").trim();
            String cardType = jsonCardParams.optString("type", "").trim();

            if (StringUtils.isNotEmpty(thumbnail)) {
                card.setUrl(thumbnail);
                card.setId(id);
                card.setCreativeType(type);
                card.setDuration(TimeUtils.parseDuration(skip));
                // The creative type is set from the string above and read back through
                // getCreativeType; fallback url and prefetch threshold, defaulting to 100, apply
                // only when it reads back as 2.
                if (StringUtils.isNotEmpty(type) && 2 == card.getCreativeType()) {
                    card.setFallbackUrl(jsonCardParams.optString("fallback_url", "").trim());
                    card.setPrefetchThreshold(jsonCardParams.optInt("prefetch_threshold", 100));
                }

                if (StringUtils.isNotEmpty(cardType) && "calendar".equalsIgnoreCase(cardType)) {
                    CalendarEvent event = new CalendarEvent();
                    event.setTitle(jsonCardParams.optString("title", "").trim());
                    event.setDescription(jsonCardParams.optString("description", "").trim());
                    event.setFrequencyCount(jsonCardParams.optString("frequency_count", "").trim());
                    event.setFrequency(jsonCardParams.optString("frequency", "").trim());
                    event.setStartTime(jsonCardParams.optString("start_time", "").trim());
                    event.setEndTime(jsonCardParams.optString("end_time", "").trim());
                    card.setCalendarEvent(event);
                }

                // The card's own tracker map is filled in place. Lists are stored under event
                // names in the order click, view, then trackingEvents, so a trackingEvents key
                // equal to an earlier event name replaces that list.
                Map<String, List<String>> trackers = card.getTrackers();
                String clicks = jsonCardParams.optString("clicks").trim();
                if (StringUtils.isNotEmpty(clicks)) {
                    JSONObject jsonclicks = new JSONObject(clicks);

                    card.setClickThrough(jsonclicks.optString("clickThrough").trim());
                    String clickTracking = jsonclicks.optString("clickTracking").trim();
                    if (StringUtils.isNotEmpty(clickTracking)) {
                        JSONArray trackersEvents = new JSONArray(clickTracking);
                        List<String> trackingEventsList = new ArrayList<>();
                        for (int index = 0; index < trackersEvents.length(); ++index) {
                            // Click and view tracker URLs are stored as given, while
                            // trackingEvents URLs below are trimmed.
                            trackingEventsList.add(trackersEvents.optString(index));
                        }
                        trackers.put(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription(), trackingEventsList);
                    }
                }

                String creativeView = jsonCardParams.optString("creativeView").trim();
                if (StringUtils.isNotEmpty(creativeView)) {
                    JSONArray trackersEvents = new JSONArray(creativeView);
                    List<String> trackingEventsList = new ArrayList<>();
                    for (int index = 0; index < trackersEvents.length(); ++index) {
                        trackingEventsList.add(trackersEvents.optString(index));
                    }
                    trackers.put(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription(), trackingEventsList);
                }


                String trackingEvents = jsonCardParams.optString("trackingEvents").trim();
                if (StringUtils.isNotEmpty(trackingEvents)) {
                    JSONObject trackersObject = new JSONObject(trackingEvents);
                    Iterator<String> iterator = trackersObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONArray value = trackersObject.optJSONArray(key);
                        if (value != null) {
                            List<String> trackersTemp = new ArrayList<>();
                            for (int counter = 0; counter < value.length(); counter++) {
                                trackersTemp.add(value.optString(counter).trim());
                            }
                            trackers.put(key, trackersTemp);
                        }
                    }
                }


            }
        } catch (Exception exception) {
            Logger.printStackTrace("parsing card failed", exception);
        }
        return card;
    }

    /**
     * Each array entry becomes one action whose id is offerId, whose value is "action" and whose
     * url is "icon"; click trackers are appended to the action's params list. Malformed JSON
     * throws to the caller, which logs it and leaves extra actions unset.
     */
    public static List<VideoExtraAction> parseExtraTrackers(String offerId, String video_extra_actions) throws Exception {
        String ACTION = "action";
        String ICON = "icon";
        String CLICK_TRACKER = "click_tracker";
        List<VideoExtraAction> extraActionsList = new ArrayList<>();
        JSONArray videoExtraActionArray = new JSONArray(video_extra_actions);
        Logger.logTracker("Extra Trackers:Begin");
        for (int i = 0; i < videoExtraActionArray.length(); i++) {
            JSONObject extraAction = videoExtraActionArray.optJSONObject(i);
            VideoExtraAction videoExtraAction = new VideoExtraAction();
            videoExtraAction.setActionValue(extraAction.optString(ACTION));
            videoExtraAction.setActionUrl(extraAction.optString(ICON));
            String click_trackers = extraAction.optString(CLICK_TRACKER);
            if (StringUtils.isNotEmpty(click_trackers)) {
                JSONArray jsonArrayClickTracker = new JSONArray(click_trackers);
                for (int j = 0; j < jsonArrayClickTracker.length(); j++) {
                    videoExtraAction.getActionParams().add(jsonArrayClickTracker.optString(j));
                    Logger.logTracker("Extra Trackers::" + jsonArrayClickTracker.optString(j).trim());
                }
            }
            videoExtraAction.setActionId(offerId);
            extraActionsList.add(videoExtraAction);
        }
        Logger.logTracker("Extra Trackers:End");
        return extraActionsList;
    }

    /**
     * Missing or empty "trackers" gives an empty map. Keys whose value is not an array are skipped
     * and each URL is trimmed: {"start":[" a "],"x":"b"} gives {start=[a]}. Malformed JSON throws
     * to the caller.
     */
    private static Map<String, List<String>> parseTrackers(JSONObject jsonCampaign) throws Exception {
        String TRACKERS = "trackers";
        Map<String, List<String>> trackers = new HashMap<>();

        String trackersString = jsonCampaign.optString(TRACKERS).trim();

        if (!StringUtils.isNotEmpty(trackersString)) {
            return trackers;
        }
        JSONObject trackersObject = new JSONObject(trackersString);
        Logger.logTracker("Trackers:Begin");
        Iterator<String> iterator = trackersObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray value = trackersObject.optJSONArray(key);
            if (value != null) {
                List<String> trackersTemp = new ArrayList<>();
                for (int counter = 0; counter < value.length(); counter++) {
                    trackersTemp.add(value.optString(counter).trim());
                    Logger.logTracker("Trackers:" + key + ":" + value.optString(counter).trim());
                }
                trackers.put(key, trackersTemp);
            }
        }
        Logger.logTracker("Trackers:End");
        return trackers;
    }

    /**
     * Success here is status 0, not the "1" that parseCampaign checks. NetworkDebug is switched on
     * only when logging is enabled. Any exception from buildCampaign is logged and null is
     * returned.
     */
    public static AdCampaign fetchCampaign(String mCampResponse, Context mContext, AdNetworkInfo mAdNetworkInfo, AdConfig mAdConfig) {

        AdResponse mResponse = new AdResponse();

        if (Logger.getShouldLog()) {
            NetworkDebug.enable(true);
        }
        mResponse.load(mCampResponse, new CampaignRequestCallback(mContext));

        if (mResponse.getStatus() == 0) {
            try {
                AdManager.expiredOffers = mResponse.getExpiredOffers();
                return buildCampaign(mResponse, mContext, mAdConfig);
            } catch (Exception exception) {
                Logger.printStackTrace(exception);

            }
        }
        return null;
    }

    private static AdCampaign buildCampaign(AdResponse mResponse, Context applicationContext, AdConfig mAdConfig) {
        ResponseAdCampaign returnObject;
        // Every campaign from this path needs an offer id; without one nothing is built, cached or
        // reported.
        if (StringUtils.isNotEmpty(mResponse.getOfferId())) {
            Logger.i("Current offer id: " + mResponse.getOfferId());
            if ((mResponse.getTrackers() != null) && (mResponse.getTrackers().size() > 0)) {
                Logger.logTracker("Trackers:Begin");
                for (String key : mResponse.getTrackers().keySet()) {
                    for (int i = 0; i < mResponse.getTrackers().get(key).size(); i++) {
                        Logger.logTracker("Trackers:" + key + ":" + mResponse.getTrackers().get(key).get(i).trim());
                    }
                }
                Logger.logTracker("Trackers:End");
            }

            // A VPAID response returns early, so it gets no Moat, comScore or Nielsen data and is
            // not cached or reported here.
            if (mResponse.isVpaid()) {
                StubAdCampaign stubAdCampaign = (StubAdCampaign) CampaignFactory.create(1);
                stubAdCampaign.setResponse(mResponse);
                stubAdCampaign.setVpaidAd(true);
                stubAdCampaign.setInteractive(true);
                return stubAdCampaign;
            } else if (mResponse.getCreatives() != null && mResponse.getCreatives().get(0) != null && StringUtils.isNotEmpty(mResponse.getCreatives().get(0).getUrl())) {

            } else {
                Logger.i("No Campaign Available !");
                return null;
            }

            // Factory code 0 is cast to ResponseAdCampaign, and the response is attached before
            // the enrichers run, since they all read getResponse().
            returnObject = (ResponseAdCampaign) CampaignFactory.create(0);
            returnObject.setResponse(mResponse);
            // The config's screenName serves as the placement id for the "PLACEMENT" placeholder.
            // When it is empty, "TellalinManager" is used instead.
            MoatAdIds.applyMoatAdIds(returnObject,mAdConfig.screenName,applicationContext);
            attachComScoreData(returnObject);
            attachNielsenData(returnObject);
            // Caching and reporting come after all analytics data is attached, so the cached and
            // reported object already carries it.
            CampaignCache.cache(mAdConfig, returnObject);
            AnalyticsReporter.report(returnObject);
        } else {
            Logger.i("Invalid offer id !");
            return null;
        }

        return returnObject;
    }

    /**
     * Same rule as the Nielsen block in parseCampaign, but read from AdResponse getters: key, url,
     * ca and ci must be non-empty, while creative and placement ids may be empty.
     */
    private static void attachNielsenData(ResponseAdCampaign returnObject) {
        AdResponse mResponse = returnObject.getResponse();
        if (StringUtils.isNotEmpty(mResponse.getNielsenKey()) && StringUtils.isNotEmpty(mResponse.getNielsenUrl()) && StringUtils.isNotEmpty(mResponse.getNielsenCa()) && StringUtils.isNotEmpty(mResponse.getNielsenCi())) {
            NielsenData nielsenData = new NielsenData();
            nielsenData.setCa(mResponse.getNielsenCa());
            nielsenData.setCi(mResponse.getNielsenCi());
            nielsenData.setKey(mResponse.getNielsenKey());
            nielsenData.setUrl(mResponse.getNielsenUrl());
            nielsenData.setCreativeId(mResponse.getNielsenCreativeId());
            nielsenData.setPlacementId(mResponse.getNielsenPlacementId());
            returnObject.setNielsenInfo(nielsenData);
        }
    }

    /**
     * Needs all three ids. Unlike parseCampaign, it does not check the ad format first.
     */
    private static void attachComScoreData(ResponseAdCampaign returnObject) {
        String creativeId = returnObject.getResponse().getComScoreCreativeId();
        String campaignId = returnObject.getResponse().getComScoreCampaignId();
        String placementId = returnObject.getResponse().getComScorePlacementId();

        if (StringUtils.isNotEmpty(creativeId) && StringUtils.isNotEmpty(campaignId) && StringUtils.isNotEmpty(placementId)) {
            ComScoreData comScoreData = new ComScoreData();
            comScoreData.setCreativeId(creativeId);
            comScoreData.setCampaignId(campaignId);
            comScoreData.setPlacementId(placementId);
            returnObject.setComScoreInfo(comScoreData);
        }
    }
}
