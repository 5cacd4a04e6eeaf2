/*
 * cacheAd runs a chain of asynchronous steps, each started from the previous one's callback: fetch
 * gets and parses the campaign, fetchExtras downloads the extra files one at a time, download gets
 * the main media, saved records the offer and trims the table, and cached stores the campaign and
 * reports its reward. showAd, the availability checks, getAdVC and adClosed all look the campaign
 * up in CampaignCache by config, so they see only what cacheAd stored. initNetwork must come
 * first, since every step uses context and adNetworkInfo. Banner presenters stay in banners per
 * config until the next load or destroyBannerAd releases them.
 */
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
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.VideoExtraAction;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.FileDownloadTask;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.parser.CampaignParser;
import com.tellalin.sdk.userinterface.presenter.MraidAdPresenter;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own adapter, for Tellalin campaigns: it fetches a campaign for the screen (a JSON
 * answer or a VAST document), downloads its video or image, its extra actions' icons and its video
 * cards to the app's cache directory, records the offer in tbl_offer (at most max_cached_videos of
 * them) and keeps the campaign in CampaignCache. A banner campaign's HTML shows in each container.
 */
@Keep
public class TellalinNetwork implements AdNetwork {

    /**
     * Null until initNetwork sets it.
     */
    private Context context;
    /**
     * Set only by initNetwork; isInitialised tests it for null.
     */
    private AdNetworkInfo adNetworkInfo;
    /** the presenters that show each banner config */
    private final Map<AdConfig, List<MraidAdPresenter>> banners = new HashMap<>();

    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        // Keeping the application context rather than the one given means no Activity is held by
        // this long-lived adapter, and it is why showAd needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.adNetworkInfo = info;
        AdDatabaseHelper.updateOfferExpiry(this.context);
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Fetches the screen's campaign for the config's ad format.
     */
    private void fetch(final AdConfig config, final Callbacks.WithSuccessAndFailure<AdCampaign, String> result) {
        new NetworkTask(context) {
            @Override
            protected String buildUrl() {
                // For a rewarded VIDEO config on screen "home" the query carries screen=home,
                // incent=1 and ad_format=1, plus the stored key, the app id, the offer ids already
                // in the database and the encoded client parameters.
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
                // Banner campaigns are parsed with a reduced info holding only the network id,
                // network type and the BANNER code, so the adapter's name, class name and custom
                // data never reach the parser.
                AdNetworkInfo info = adNetworkInfo;
                if (config.adFormat == AdFormat.BANNER) {
                    try {
                        info = new AdNetworkInfo(new JSONObject().put("network_id", adNetworkInfo.getNetworkId())
                                .put("network_type", adNetworkInfo.getNetworkType()).put("ad_format", AdFormat.BANNER.getValue()));
                    } catch (JSONException e) {
                        // A JSON error here counts as no campaign, which onPostExecute reports as
                        // a failure.
                        return null;
                    }
                }
                // A reply whose first non-blank character is '<' goes to the XML parser; anything
                // else goes to the JSON parser.
                return response.trim().startsWith("<")
                        ? CampaignParser.fetchCampaign(response, context, info, config)
                        : CampaignParser.parseCampaign(response, context, info, config);
            }

            @Override
            protected void onPostExecute(Object campaign) {
                // Expired offers are purged after every reply, success or failure, before the
                // caller hears back.
                dropExpiredOffers();
                // A null from either parser, or from the JSON error above, ends up here as the
                // failure.
                if (campaign == null) {
                    result.onFailure("No Campaign Available !");
                } else {
                    result.onSuccess((AdCampaign) campaign);
                }
            }
        }.execute();
    }

    @Override
    public void cacheAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // A fetch failure goes straight to the caller; on success the extras download first and
        // only then the main media, whose outcome alone decides the callback.
        fetch(config, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
            @Override
            public void onSuccess(final AdCampaign campaign) {
                fetchExtras(extras(campaign), new Runnable() {
                    @Override
                    public void run() {
                        download(campaign, config, callbacks);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                callbacks.onFailure(error);
            }
        });
    }

    private String directory() {
        return FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId());
    }

    /**
     * The icons of the campaign's extra actions and the videos of its video cards.
     */
    private List<String> extras(AdCampaign campaign) {
        // Extra-action urls come first, in their order, then the urls of cards 1 and 2 with
        // creative type 2; null or blank entries are left for fetchExtras to skip.
        List<String> urls = new ArrayList<>();
        if (campaign.getVideoExtraActions() != null) {
            for (VideoExtraAction action : campaign.getVideoExtraActions()) {
                urls.add(action.getActionUrl());
            }
        }
        for (int id = 1; id <= 2; id++) {
            AdCard card = campaign.getCard(id);
            if (card != null && card.getCreativeType() == 2) {
                urls.add(card.getUrl());
            }
        }
        return urls;
    }

    /**
     * Downloads each url not on disk yet, one after another, then goes on; one that fails is left out.
     */
    private void fetchExtras(final List<String> urls, final Runnable next) {
        // The empty list ends the recursion, so next runs exactly once, after the last url is
        // handled.
        if (urls.isEmpty()) {
            next.run();
            return;
        }
        // Removing the head consumes the list in place; extras builds a fresh list each time, so
        // no other caller sees it shrink.
        String url = urls.remove(0);
        // Blank urls and files already on disk move on without a download; these skips recurse
        // synchronously.
        if (!StringUtils.isNotEmpty(url) || new File(FileUtils.getLocalPath(context, url.trim(), directory(), false, "TELLALIN")).exists()) {
            fetchExtras(urls, next);
            return;
        }
        // The next url starts only from this task's listener, so downloads never overlap.
        new FileDownloadTask(context, url.trim(), FileUtils.getFileName(url.trim(), "TELLALIN"), directory(), new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(double fraction) {
            }

            @Override
            public void onSuccess(Object path) {
                fetchExtras(urls, next);
            }

            @Override
            public void onFailure(Object error) {
                // A failed extra is neither retried nor reported; the chain simply continues.
                fetchExtras(urls, next);
            }
        }).execute();
    }

    /**
     * Downloads the campaign's media, unless it is on disk already or the campaign has none.
     */
    private void download(final AdCampaign campaign, final AdConfig config,
                          final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // A blank media url after trimming means nothing to download, so the campaign is cached
        // with no database row.
        final String url = campaign.getCampaignFormUrl().trim();
        if (url.isEmpty()) {
            cached(campaign, config, callbacks);
            return;
        }
        // Only VIDEO is recorded as a video download; INTERSTITIAL and BANNER media are recorded
        // as images.
        final DownloadType type = config.adFormat == AdFormat.VIDEO ? DownloadType.VIDEO_DOWNLOAD : DownloadType.IMAGE_DOWNLOAD;
        String local = FileUtils.getLocalPath(context, url, directory(), false, "TELLALIN");
        // A file already on disk is reused but still goes through saved, so the offer row and the
        // trimming happen just as for a fresh download.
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
                // The listener's result is taken as the local path of the saved file.
                saved(campaign, config, callbacks, (String) path, type);
            }

            @Override
            public void onFailure(Object error) {
                // Unlike a failed extra, a failed media download fails the whole cacheAd.
                callbacks.onFailure("Media download failed: " + error);
            }
        }).execute();
    }

    private void saved(AdCampaign campaign, AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks,
                       String path, DownloadType type) {
        try {
            // The row holds the offer id, the configured expiry days as a string, the trimmed
            // media url, the local path and the download type.
            AdDatabaseHelper.saveOffer(context, campaign.getOfferId(),
                    Integer.toString(TellalinStorage.getStore(context).getOfferExpiryDays()),
                    campaign.getCampaignFormUrl().trim(), path, type);
            // Trimming runs after the insert so the new offer counts toward max_cached_videos; its
            // own errors are caught inside it.
            dropOldestOffers();
            cached(campaign, config, callbacks);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // A failure here leaves the downloaded file on disk and reports the exception's
            // message.
            callbacks.onFailure(e.getMessage());
        }
    }

    private void cached(AdCampaign campaign, AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // Stored under this config, which is the key that showAd, the availability checks and
        // getAdVC look up.
        CampaignCache.cache(config, campaign);
        // A rewarded config whose campaign vc is 50 reports 50.0; a non-rewarded one reports 0.0
        // whatever the vc.
        callbacks.onSuccess(config.isRewarded ? (double) campaign.getVc() : 0.0);
    }

    /**
     * The offer leaves the cache, the database and the disk.
     */
    private void drop(DatabaseHelper database, String offerId) {
        // The id is trimmed once and reused for the cache, the query and the delete, so " 12"
        // taken from a comma list matches offer 12.
        String[] id = {offerId.trim()};
        CampaignCache.remove(id[0]);
        Cursor row = database.query("tbl_offer", 1, "offer_id=?", id, null, null, null);
        while (row.moveToNext()) {
            // Columns 4 and 5 of each matching row are treated as file paths and deleted when not
            // empty; the rows themselves are deleted only after all their files.
            for (String file : new String[]{row.getString(4), row.getString(5)}) {
                if (StringUtils.isNotEmpty(file)) {
                    FileUtils.deleteFile(new File(file));
                }
            }
        }
        row.close();
        database.delete("tbl_offer", "offer_id=?", id);
    }

    /**
     * The offers the server named no longer valid are dropped.
     */
    private void dropExpiredOffers() {
        // Returns early when the server has listed no expired offers.
        if (!StringUtils.isNotEmpty(AdManager.expiredOffers)) {
            return;
        }
        DatabaseHelper database = new DatabaseHelper(context);
        try {
            database.open();
            // The list is comma-separated and drop trims each id, so "7, 9" drops offers 7 and 9.
            for (String offerId : AdManager.expiredOffers.split(",")) {
                drop(database, offerId);
            }
        } catch (Exception e) {
            // An exception ends the loop for the remaining ids; finally closes the database in
            // every case.
            Logger.printStackTrace("cannot drop expired offers", e);
        } finally {
            database.close();
        }
    }

    /**
     * Beyond max_cached_videos offers, the least recently used ones are dropped.
     */
    private void dropOldestOffers() {
        DatabaseHelper database = new DatabaseHelper(context);
        try {
            database.open();
            List<String> offerIds = new ArrayList<>();
            // Ordered by use_date, so the list starts with the offers the trimming should lose
            // first.
            Cursor rows = database.queryOrdered("tbl_offer", 1, null, "use_date");
            while (rows.moveToNext()) {
                // Column 0 of each row is read as the offer id.
                offerIds.add(rows.getString(0));
            }
            rows.close();
            // With 7 offers and a limit of 5, i runs 0 and 1 and the first two go; at or under the
            // limit the loop never runs. The ids are a snapshot, so dropping rows does not shift
            // them.
            for (int i = 0; i < offerIds.size() - TellalinStorage.getStore(context).getMaxCachedVideos(); i++) {
                drop(database, offerIds.get(i));
            }
        } catch (Exception e) {
            Logger.printStackTrace("cannot drop old offers", e);
        } finally {
            database.close();
        }
    }

    private AdCampaign campaign(AdConfig config) {
        return CampaignCache.get(config);
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig config, boolean verifyCached) {
        AdCampaign campaign = campaign(config);
        // Without verifyCached a cached campaign is enough; with it, the media must also be on
        // disk, and a campaign with no media url always passes.
        if (campaign == null || !verifyCached) {
            return campaign != null;
        }
        String url = campaign.getCampaignFormUrl().trim();
        return url.isEmpty() || new File(FileUtils.getLocalPath(context, url, directory(), false, "TELLALIN")).exists();
    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Uses the strict check, so a cached campaign whose media file has been deleted counts as
        // unavailable.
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
        // The campaign, config and network info travel as intent extras, so each must be
        // Serializable or Parcelable; FLAG_ACTIVITY_NEW_TASK is required because context is the
        // application context.
        context.startActivity(new Intent(context, TellalinAdActivity.class).putExtra("campaign", campaign(config))
                .putExtra("config", config).putExtra("network", adNetworkInfo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A shown campaign is used up.
     */
    @Override
    public void adClosed(AdConfig config) {
        // Only the cache entry goes; the offer's row and files stay until trimming or expiry drops
        // them, and the next showAd for this config fails until cacheAd runs again.
        CampaignCache.remove(config);
    }

    /**
     * Fetches the screen's banner campaign and shows its HTML in each container of the unit.
     */
    @Override
    public void loadBannerAd(final AdConfig config, final BannerUnit bannerUnit,
                             final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        fetch(config, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign campaign) {
                // The banner markup is the campaign's interstitial creative; an empty one fails
                // before any container is touched.
                String html = campaign.getInterstitialCreative();
                if (!StringUtils.isNotEmpty(html)) {
                    callbacks.onFailure("No banner creative");
                    return;
                }
                // Presenters from an earlier load of this config are released before the map entry
                // is replaced.
                destroyBannerAd(config);
                List<MraidAdPresenter> presenters = new ArrayList<>();
                for (TellalinBannerView container : bannerUnit.getContainerList()) {
                    // Each presenter is built from its container's context, not from the adapter's
                    // application context.
                    MraidAdPresenter presenter = new MraidAdPresenter(container.getContext(), false);
                    presenter.setBaseUrl(campaign.getInterstitialBaseUrl());
                    // The container is emptied so it shows only this presenter's view.
                    container.removeAllViews();
                    container.addView(presenter.getView());
                    presenter.loadAd(null, html);
                    presenters.add(presenter);
                }
                // Kept so destroyBannerAd can release them; a unit with no containers still stores
                // an empty list and succeeds.
                banners.put(config, presenters);
                callbacks.onSuccess(campaign);
            }

            @Override
            public void onFailure(String error) {
                callbacks.onFailure(error);
            }
        });
    }

    @Override
    public void destroyBannerAd(AdConfig config) {
        // remove both looks up and forgets the entry, so a repeated call finds nothing and does
        // nothing.
        List<MraidAdPresenter> presenters = banners.remove(config);
        if (presenters != null) {
            for (MraidAdPresenter presenter : presenters) {
                presenter.release();
            }
        }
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
        // Same rule as cached: 0 for a non-rewarded config or when nothing is cached.
        return campaign != null && config.isRewarded ? campaign.getVc() : 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // BRANDING is the one format this adapter declines.
        return config.adFormat == AdFormat.VIDEO || config.adFormat == AdFormat.INTERSTITIAL || config.adFormat == AdFormat.BANNER;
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
