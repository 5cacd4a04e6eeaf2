package com.tellalin.sdk.adnetworks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.Keep;

import com.tellalin.app.pokktsdk.enums.DownloadType;
import com.tellalin.app.pokktsdk.util.AdDatabaseHelper;
import com.tellalin.app.pokktsdk.util.CampaignCache;
import com.tellalin.app.pokktsdk.util.DatabaseHelper;
import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.FileDownloadTask;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.parser.CampaignParser;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own adapter, for Tellalin campaigns: it fetches a campaign for the screen (a JSON
 * answer or a VAST document), downloads its video or image to the app's cache directory, records
 * the offer in tbl_offer and keeps the campaign in CampaignCache.
 */
@Keep
public class TellalinNetwork implements AdNetwork {

    private Context context;
    private AdNetworkInfo adNetworkInfo;
    /** the offer cached for each config */
    private final Map<AdConfig, String> offers = new HashMap<>();

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        this.context = context.getApplicationContext();
        this.adNetworkInfo = info;
        AdDatabaseHelper.updateOfferExpiry(this.context);
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        new NetworkTask(context) {
            @Override
            protected String buildUrl() {
                StringBuilder sb = new StringBuilder("https://vdo.tellalin.com/api/campaign/fetch?");
                UrlParamAppender.appendParam(sb, "key=", TellalinStorage.getStore(context).getKey());
                UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
                UrlParamAppender.appendParam(sb, "&screen=", config.screenName);
                UrlParamAppender.appendParam(sb, "&incent=", config.isRewarded ? "1" : "0");
                UrlParamAppender.appendParam(sb, "&ad_format=", Integer.toString(config.adFormat.getValue()));
                UrlParamAppender.appendParam(sb, "&offer_ids=", AdDatabaseHelper.getOfferIds(context));
                sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), true));
                return sb.toString();
            }

            @Override
            protected Object processResult(String response) {
                return response.trim().startsWith("<")
                        ? CampaignParser.fetchCampaign(response, context, adNetworkInfo, config)
                        : CampaignParser.parseCampaign(response, context, adNetworkInfo, config);
            }

            @Override
            protected void onPostExecute(Object campaign) {
                dropExpiredOffers();
                if (campaign == null) {
                    callbacks.onFailure("No Campaign Available !");
                } else {
                    download((AdCampaign) campaign, config, callbacks);
                }
            }
        }.execute();
    }

    private String directory() {
        return FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId());
    }

    /**
     * Downloads the campaign's media, unless it is on disk already or the campaign has none.
     */
    private void download(final AdCampaign campaign, final AdConfig config,
                          final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        final String url = campaign.getCampaignFormUrl().trim();
        if (url.isEmpty()) {
            cached(campaign, config, callbacks);
            return;
        }
        final DownloadType type = config.adFormat == AdFormat.VIDEO ? DownloadType.VIDEO_DOWNLOAD : DownloadType.IMAGE_DOWNLOAD;
        String local = FileUtils.getLocalPath(context, url, directory(), false, "TELLALIN");
        if (new File(local).exists()) {
            saved(campaign, config, callbacks, local, type);
            return;
        }
        new FileDownloadTask(context, url, FileUtils.getFileName(url, "TELLALIN"), directory(), new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(double fraction) {
            }

            @Override
            public void onSuccess(Object path) {
                saved(campaign, config, callbacks, (String) path, type);
            }

            @Override
            public void onFailure(Object error) {
                callbacks.onFailure("Media download failed: " + error);
            }
        }).execute();
    }

    private void saved(AdCampaign campaign, AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks,
                       String path, DownloadType type) {
        try {
            AdDatabaseHelper.saveOffer(context, campaign.getOfferId(),
                    Integer.toString(TellalinStorage.getStore(context).getOfferExpiryDays()),
                    campaign.getCampaignFormUrl().trim(), path, type);
            cached(campaign, config, callbacks);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            callbacks.onFailure(e.getMessage());
        }
    }

    private void cached(AdCampaign campaign, AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        CampaignCache.cache(campaign);
        offers.put(config, campaign.getOfferId());
        callbacks.onSuccess(config.isRewarded ? (double) campaign.getVc() : 0.0);
    }

    /**
     * The offers the server named no longer valid leave the cache, the database and the disk.
     */
    private void dropExpiredOffers() {
        if (!StringUtils.isNotEmpty(AdManager.expiredOffers)) {
            return;
        }
        DatabaseHelper database = new DatabaseHelper(context);
        try {
            database.open();
            for (String offerId : AdManager.expiredOffers.split(",")) {
                String[] id = {offerId.trim()};
                CampaignCache.remove(id[0]);
                offers.values().removeAll(Collections.singleton(id[0]));
                Cursor row = database.query("tbl_offer", 1, "offer_id=?", id, null, null, null);
                while (row.moveToNext()) {
                    for (String file : new String[]{row.getString(4), row.getString(5)}) {
                        if (StringUtils.isNotEmpty(file)) {
                            FileUtils.deleteFile(new File(file));
                        }
                    }
                }
                row.close();
                database.delete("tbl_offer", "offer_id=?", id);
            }
        } catch (Exception e) {
            Logger.printStackTrace("cannot drop expired offers", e);
        } finally {
            database.close();
        }
    }

    private AdCampaign campaign(AdConfig config) {
        String offerId = offers.get(config);
        return offerId != null ? CampaignCache.get(offerId) : null;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig config, boolean verifyCached) {
        AdCampaign campaign = campaign(config);
        if (campaign == null || !verifyCached) {
            return campaign != null;
        }
        String url = campaign.getCampaignFormUrl().trim();
        return url.isEmpty() || new File(FileUtils.getLocalPath(context, url, directory(), false, "TELLALIN")).exists();
    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        if (verifyCampaignForAdConfig(config, true)) {
            callbacks.onSuccess(campaign(config));
        } else {
            callbacks.onFailure("Ad Not Available.");
        }
    }

    /**
     * TellalinAdActivity shows the cached campaign.
     */
    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        if (!verifyCampaignForAdConfig(config, true)) {
            failureCallback.onFailure("Ad Not Available.");
            return;
        }
        context.startActivity(new Intent(context, TellalinAdActivity.class).putExtra("campaign", campaign(config))
                .putExtra("config", config).putExtra("network", adNetworkInfo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A shown campaign is used up.
     */
    @Override
    public void adClosed(AdConfig config) {
        offers.remove(config);
    }

    @Override
    public void loadBannerAd(AdConfig config, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig config) {
    }

    /**
     * AdManager no longer waits for this answer; a campaign that still arrives stays cached.
     */
    @Override
    public void notifyCachingTimeout(AdConfig config) {
    }

    @Override
    public double getAdVC(AdConfig config) {
        AdCampaign campaign = campaign(config);
        return campaign != null && config.isRewarded ? campaign.getVc() : 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        return config.adFormat == AdFormat.VIDEO || config.adFormat == AdFormat.INTERSTITIAL;
    }

    @Override
    public boolean isInitialised() {
        return adNetworkInfo != null;
    }

    @Override
    public boolean isTellalinNetwork() {
        return true;
    }
}
