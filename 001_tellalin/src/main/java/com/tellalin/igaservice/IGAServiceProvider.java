/*
 * Drives the in-game ad flow: fetchAssets requests and parses a branding campaign, then downloads
 * its image and icon. Each asset's outcome reaches the delegate from AdManager through ready or
 * failed. The campaign and downloaded files live on the instance, so getAssetFile and trackFUClick
 * work on the last fetch that succeeded. updateIGAData passes game data to the session, apart from
 * the fetch.
 */
package com.tellalin.igaservice;

import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.TellalinAds;
import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.FileDownloadTask;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.net.SendTrackerTask;
import com.tellalin.sdk.parser.CampaignParser;
import com.tellalin.sdk.session.SessionTracker;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * In-game ads: the app creates one and hands it in through TellalinAds.InGameAd.setIGAServiceProvider.
 * It fetches an in-game branding campaign, downloads its image and icon for the game to draw, and
 * reports the clicks on its featured units.
 */
@Keep
public class IGAServiceProvider {

    private final Context context;

    /** the branding campaign fetched last */
    private AdCampaign campaign;

    /** the downloaded file of each asset type of that campaign */
    private final Map<String, File> assetFiles = new HashMap<>();

    public IGAServiceProvider(Context context) {
        // Keeps the application context, so a provider made from an Activity does not hold on to
        // it.
        this.context = context.getApplicationContext();
    }

    private static void ready(String campaignId, String assetType) {
        // Looked up on every call, so a delegate set after a fetch began still hears the outcome;
        // with none set the outcome is dropped.
        TellalinAds.InGameAd.IGADelegate delegate = AdManager.getInstance().getIGADelegate();
        if (delegate != null) {
            delegate.igaAssetsReady(campaignId, assetType);
        }
    }

    private static void failed(String campaignId, String assetType) {
        TellalinAds.InGameAd.IGADelegate delegate = AdManager.getInstance().getIGADelegate();
        if (delegate != null) {
            delegate.igaAssetsFailed(campaignId, assetType);
        }
    }

    /**
     * The downloaded file of an asset type ("image" or "icon") of the campaign fetched last, or null
     * before it is ready.
     */
    public File getAssetFile(String assetType) {
        return assetFiles.get(assetType);
    }

    /**
     * Fetches the branding campaign at the url; the delegate hears of each asset, image and icon, by
     * the campaign's offer id (the url when there is no campaign).
     */
    public void fetchAssets(final String url) {
        new NetworkTask(context) {
            @Override
            protected String buildUrl() {
                // Adds ? or & depending on whether the url already has a query, then key, appId,
                // the branding ad format and the encoded client parameters.
                StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
                UrlParamAppender.appendParam(sb, "key=", TellalinStorage.getStore(context).getKey());
                UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
                UrlParamAppender.appendParam(sb, "&ad_format=", Integer.toString(AdFormat.BRANDING.getValue()));
                sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), true));
                return sb.toString();
            }

            @Override
            protected Object processResult(String response) {
                try {
                    // The response is parsed as a branding campaign for a config built from this
                    // url; any failure becomes null, which onPostExecute treats as a failed fetch.
                    AdNetworkInfo branding = new AdNetworkInfo(new JSONObject().put("network_type", 1)
                            .put("ad_format", AdFormat.BRANDING.getValue()));
                    return CampaignParser.parseCampaign(response, context, branding,
                            AdConfig.createWith(url, false, AdFormat.BRANDING));
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Without a campaign or an image URL both assets fail, named by the url since no
                // offer id exists; the previous campaign and files stay as they were.
                if (result == null || !StringUtils.isNotEmpty(((AdCampaign) result).imageUrl)) {
                    failed(url, "image");
                    failed(url, "icon");
                    return;
                }
                campaign = (AdCampaign) result;
                // Old files are cleared before the new downloads start, so getAssetFile returns
                // null until each new asset arrives.
                assetFiles.clear();
                download(campaign.getOfferId(), campaign.imageUrl, "image");
                download(campaign.getOfferId(), campaign.iconUrl, "icon");
            }
        }.execute();
    }

    private void download(final String campaignId, String url, final String assetType) {
        // A campaign without an icon URL fails only the icon; its image still downloads.
        if (!StringUtils.isNotEmpty(url)) {
            failed(campaignId, assetType);
            return;
        }
        String directory = FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId());
        // Uses the same TELLALIN prefix and directory as FileUtils.resolveUrl, so a later resolve
        // of this URL finds the downloaded file.
        new FileDownloadTask(context, url.trim(), FileUtils.getFileName(url.trim(), "TELLALIN"), directory,
                new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(double fraction) {
                    }

                    @Override
                    public void onSuccess(Object path) {
                        // The listener reports the saved path as an Object, which is cast to
                        // String here.
                        assetFiles.put(assetType, new File((String) path));
                        ready(campaignId, assetType);
                    }

                    @Override
                    public void onFailure(Object error) {
                        failed(campaignId, assetType);
                    }
                }).execute();
    }

    /**
     * The game's player clicked the featured unit of that rank (1 or 2), promoting that app: its
     * click tracker is hit.
     */
    public void trackFUClick(int rank, String appId) {
        // Only ranks 1 and 2 have trackers; any other rank, no campaign yet, or an empty tracker
        // sends nothing.
        String tracker = campaign == null ? null : rank == 1 ? campaign.igaFUClickTracker1 : rank == 2 ? campaign.igaFUClickTracker2 : null;
        if (!StringUtils.isNotEmpty(tracker)) {
            return;
        }
        // rank and app_id follow ? or &, depending on whether the tracker already has a query.
        StringBuilder url = new StringBuilder(tracker.trim()).append(tracker.contains("?") ? "&" : "?");
        UrlParamAppender.appendParam(url, "rank=", Integer.toString(rank));
        UrlParamAppender.appendParam(url, "&app_id=", appId);
        new SendTrackerTask(context, url.toString(), campaign.getOfferId()).execute();
    }

    /**
     * Keeps the game's IGA data in the session; it is sent with the session at the next start.
     */
    public void updateIGAData(String value) {
        SessionTracker.updateIgaData(context, value);
    }
}
