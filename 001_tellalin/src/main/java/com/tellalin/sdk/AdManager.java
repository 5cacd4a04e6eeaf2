/*
 * Singleton that ties the host app to its ad adapters. setTellalinConfig stores the app's keys and
 * context and starts the session; onInitialised then builds the adapter list from the server's
 * answer. Caching, availability checks and shows try the candidate adapters one after another
 * through callbacks. The adapters report display, completion, rewards and closes back here, where
 * each is tracked and passed to the video or interstitial delegate. The maps keyed by AdConfig
 * hold the shared state: which adapter holds an ad, which shows are open, and each banner id's
 * containers, adapter and pending refresh.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tellalin.TellalinAds;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.igaservice.IGAServiceProvider;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.AnalyticsDetails;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.MediationData;
import com.tellalin.sdk.models.TellalinAdPlayerViewConfig;
import com.tellalin.sdk.models.TellalinUserDetails;
import com.tellalin.sdk.models.UserProfile;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.notification.NotificationService;
import com.tellalin.sdk.net.SendMediationGratifyTask;
import com.tellalin.sdk.session.NetworkTrackerEvents;
import com.tellalin.sdk.session.SessionTracker;
import com.tellalin.sdk.storage.StorageInitializer;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's hub: keeps the app's settings and delegates, creates the ad networks the server lists,
 * caches, shows and loads ads through them and reports their events to the app, and schedules the
 * notification pull.
 */
public class AdManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null; its state stays
     * empty until setTellalinConfig runs.
     */
    private static AdManager instance = new AdManager();

    /**
     * The offer ids the server says are no longer valid, as it sent them.
     */
    public static String expiredOffers;

    private String applicationId;
    private String emailId;
    private String thirdPartyUserId;
    private Activity assignedActivity;
    private Context applicationContext;
    private TellalinAdPlayerViewConfig adPlayerViewConfig;
    private TellalinUserDetails userDetails;
    private AnalyticsDetails analyticsDetails;
    private IGAServiceProvider igaServiceProvider;
    private TellalinAds.InGameAd.IGADelegate igaDelegate;
    private TellalinAds.Banner.BannerAdDelegate bannerAdDelegate;
    private TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate;
    private TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate;

    /**
     * Main-thread handler that runs caching timeouts, deferred caching reports and banner
     * refreshes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** the adapters in the server's order */
    private final List<AdNetwork> networks = new ArrayList<>();
    /** which adapter holds the cached ad of a config */
    private final Map<AdConfig, AdNetwork> cachedAds = new HashMap<>();
    /** the ads being shown; a config leaves it at its first close */
    private final Set<AdConfig> showing = new HashSet<>();
    /**
     * One unit per banner id, holding the containers that show that banner.
     */
    private final Map<AdConfig, BannerUnit> bannerUnits = new HashMap<>();
    /**
     * The adapter whose banner is loaded for a banner id; it is released before the next load or
     * when the last container goes.
     */
    private final Map<AdConfig, AdNetwork> bannerNetworks = new HashMap<>();
    /**
     * The pending refresh runnable of a banner id, kept so that a new load or a container teardown
     * can cancel it.
     */
    private final Map<AdConfig, Runnable> bannerRefreshes = new HashMap<>();
    /**
     * Off until shouldAutoRefresh(true); read each time a banner load ends.
     */
    private boolean autoRefresh;

    public static AdManager getInstance() {
        return instance;
    }

    public void setTellalinConfig(String applicationKey, String emailId, Activity activity) {
        // The activity must be non-null. The application context is taken from it before the calls
        // below because storage, prepareUserDetails and the session tracker all need it, so
        // details set earlier through setUserDetails are prepared here.
        this.applicationId = applicationKey;
        this.emailId = emailId;
        this.assignedActivity = activity;
        this.applicationContext = activity.getApplicationContext();
        StorageInitializer.init(applicationContext);
        prepareUserDetails();
        SessionTracker.startSession(applicationContext);
        SessionTracker.uploadSessionLogs(applicationContext);
    }

    /**
     * The server's init answer arrived: creates each listed adapter by its class name, in order.
     */
    public void onInitialised(JSONArray networkList) {
        // Clearing first means a repeated init answer replaces the adapter list instead of adding
        // to it.
        networks.clear();
        for (int i = 0; i < networkList.length(); i++) {
            AdNetworkInfo info = new AdNetworkInfo(networkList.optJSONObject(i));
            try {
                // The adapter class needs a public no-argument constructor. A class missing from
                // the app throws ClassNotFoundException or a LinkageError such as
                // NoClassDefFoundError; that adapter is skipped while the rest still load.
                AdNetwork network = (AdNetwork) Class.forName(info.getClassName()).newInstance();
                network.initNetwork(assignedActivity, info);
                networks.add(network);
            } catch (Exception | LinkageError e) {
                Logger.e("ad network " + info.getName() + " left out: " + e);
            }
        }
        scheduleNotificationPull();
    }

    /**
     * Starts NotificationService to pull the app's notifications now, then every notification_pull_frequency minutes.
     */
    private void scheduleNotificationPull() {
        Intent pull = new Intent(applicationContext, NotificationService.class).setAction("com.app.pokktsdk.PULL_NOTIFICATION");
        // The stored frequency is in minutes: 30 gives 30 × 60000 = 1,800,000 ms between pulls.
        // The first pull is due now. RTC alarms do not wake the device, and inexact repeats may be
        // shifted by the system. The same request code and intent mean that a new init replaces
        // the earlier alarm instead of adding another.
        long interval = TellalinStorage.getStore(applicationContext).getNotificationPullFrequency() * 60000L;
        ((AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis(), interval,
                PendingIntent.getService(applicationContext, 0, pull, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void prepareUserDetails() {
        // Does nothing until both the details and the context exist; whichever of
        // setTellalinConfig and setUserDetails comes last triggers it.
        if (userDetails != null && applicationContext != null) {
            userDetails.prepare(applicationContext);
            UserProfile.getInstance().save(applicationContext, userDetails);
        }
    }

    public void setUserDetails(TellalinUserDetails userDetails) {
        this.userDetails = userDetails;
        prepareUserDetails();
    }

    public TellalinUserDetails getUserDetails() {
        return userDetails;
    }

    public void setThirdPartyUserId(String thirdPartyUserId) {
        this.thirdPartyUserId = thirdPartyUserId;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    public void setAdPlayerViewConfig(TellalinAdPlayerViewConfig adPlayerViewConfig) {
        this.adPlayerViewConfig = adPlayerViewConfig;
    }

    public void setAnalyticsDetails(AnalyticsDetails analyticsDetails) {
        this.analyticsDetails = analyticsDetails;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getEmailId() {
        return emailId;
    }

    public Activity getAssignedActivity() {
        return assignedActivity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getSecurityKey() {
        // Null before setTellalinConfig, since the store needs a context.
        return applicationContext != null ? TellalinStorage.getStore(applicationContext).getSecurityKey() : null;
    }

    public void setIGAServiceProvider(IGAServiceProvider igaServiceProvider) {
        this.igaServiceProvider = igaServiceProvider;
    }

    public IGAServiceProvider getIGAServiceProvider() {
        return igaServiceProvider;
    }

    public void setIGADelegate(TellalinAds.InGameAd.IGADelegate igaDelegate) {
        this.igaDelegate = igaDelegate;
    }

    public TellalinAds.InGameAd.IGADelegate getIGADelegate() {
        return igaDelegate;
    }

    public void setBannerAdDelegate(TellalinAds.Banner.BannerAdDelegate bannerAdDelegate) {
        this.bannerAdDelegate = bannerAdDelegate;
    }

    public void setInterstitialDelegate(TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate) {
        this.interstitialDelegate = interstitialDelegate;
    }

    public void setVideoAdDelegate(TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate) {
        this.videoAdDelegate = videoAdDelegate;
    }

    /**
     * The initialised adapters that support the config, the one holding its ad first.
     */
    private List<AdNetwork> candidates(AdConfig config) {
        // Example: if network B already holds the config's ad and the list is A, B, C, the order
        // is B, A, C. A and C are included only if they are initialised and support the config;
        // the holder is placed first without those checks.
        List<AdNetwork> candidates = new ArrayList<>();
        AdNetwork holder = cachedAds.get(config);
        if (holder != null) {
            candidates.add(holder);
        }
        for (AdNetwork network : networks) {
            if (network != holder && network.isInitialised() && network.supportsAdConfig(config)) {
                candidates.add(network);
            }
        }
        return candidates;
    }

    // ------------------- Cache -------------------

    public void cacheAd(AdConfig config) {
        // Starts the chain with a fresh candidate list; the result reaches the delegates through
        // cachingCompleted or cachingFailed.
        cacheAd(config, candidates(config).iterator());
    }

    /**
     * The adapter's answer for the config, or a failure when it does not answer within the caching
     * timeout (the adapter is told); only the first of the two counts.
     */
    private <T> Callbacks.WithSuccessAndFailure<T, String> withTimeout(final AdNetwork network, final AdConfig config,
                                                                         final Callbacks.WithSuccessAndFailure<T, String> result) {
        // A one-element array gives the anonymous classes a flag they can change. Whichever of
        // timeout, success or failure sets it first wins, and the others are ignored.
        final boolean[] answered = {false};
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    network.notifyCachingTimeout(config);
                    result.onFailure("timed out");
                }
            }
        };
        // The stored timeout is in seconds: 20 gives 20000 ms. A result arriving after the timeout
        // is ignored, so that adapter's late ad is never recorded.
        handler.postDelayed(timeout, TellalinStorage.getStore(applicationContext).getCachingTimeout() * 1000L);
        return new Callbacks.WithSuccessAndFailure<T, String>() {
            @Override
            public void onSuccess(T value) {
                if (!answered[0]) {
                    answered[0] = true;
                    handler.removeCallbacks(timeout);
                    result.onSuccess(value);
                }
            }

            @Override
            public void onFailure(String error) {
                if (!answered[0]) {
                    answered[0] = true;
                    handler.removeCallbacks(timeout);
                    result.onFailure(error);
                }
            }
        };
    }

    /**
     * Tries the next adapter; one that fails or does not answer within the caching timeout gives
     * way to the one after it.
     */
    private void cacheAd(final AdConfig config, final Iterator<AdNetwork> next) {
        // Also reached when the list is empty from the start, so with no initialised adapter the
        // app still gets a caching failure.
        if (!next.hasNext()) {
            cachingFailed(config, "No network could cache an ad for " + config.screenName);
            return;
        }
        final AdNetwork network = next.next();
        network.cacheAd(config, withTimeout(network, config, new Callbacks.WithSuccessAndFailure<Double, String>() {
            @Override
            public void onSuccess(final Double credit) {
                // Recorded at once so that a later show or cache puts this adapter first.
                cachedAds.put(config, network);
                // posted: an adapter may still be storing the ad when it reports success
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cachingCompleted(config, credit != null ? credit : 0);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Logger.i("caching failed: " + network.getClass().getSimpleName() + ": " + error);
                // Any failure, the timeout included, moves on with the same iterator, so each
                // adapter is tried at most once per request.
                cacheAd(config, next);
            }
        }));
    }

    private void cachingCompleted(AdConfig config, double credit) {
        // Only video and interstitial configs reach a delegate. For other formats, or with no
        // delegate set, the event is dropped; the reporting methods below dispatch the same way.
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdCachingCompleted(config.screenName, config.isRewarded, credit);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialCachingCompleted(config.screenName, config.isRewarded, credit);
        }
    }

    private void cachingFailed(AdConfig config, String error) {
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdCachingFailed(config.screenName, config.isRewarded, error);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialCachingFailed(config.screenName, config.isRewarded, error);
        }
    }

    // ------------------- Availability and show -------------------

    /**
     * Asks the candidates in turn whether they have an ad; answers the first that has one.
     */
    private void findAvailable(final AdConfig config, final Iterator<AdNetwork> next,
                               final Callbacks.WithSuccessAndFailure<AdNetwork, String> result) {
        if (!next.hasNext()) {
            result.onFailure("Ad Not Available.");
            return;
        }
        final AdNetwork network = next.next();
        // Adapters that fail this check are passed over without being asked for an ad.
        if (!network.verifyCampaignForAdConfig(config, true)) {
            findAvailable(config, next, result);
            return;
        }
        // The first adapter answering with a campaign ends the search; the campaign itself is not
        // used here.
        network.checkAdAvailability(config, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign campaign) {
                result.onSuccess(network);
            }

            @Override
            public void onFailure(String error) {
                findAvailable(config, next, result);
            }
        });
    }

    public void checkAdAvailability(final AdConfig config) {
        // Only true or false goes to the delegate; unlike in showAd, the adapter found is not
        // kept.
        findAvailable(config, candidates(config).iterator(), new Callbacks.WithSuccessAndFailure<AdNetwork, String>() {
            @Override
            public void onSuccess(AdNetwork network) {
                availabilityStatus(config, true);
            }

            @Override
            public void onFailure(String error) {
                availabilityStatus(config, false);
            }
        });
    }

    private void availabilityStatus(AdConfig config, boolean available) {
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdAvailabilityStatus(config.screenName, config.isRewarded, available);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialAvailabilityStatus(config.screenName, config.isRewarded, available);
        }
    }

    public void showAd(final AdConfig config) {
        findAvailable(config, candidates(config).iterator(), new Callbacks.WithSuccessAndFailure<AdNetwork, String>() {
            @Override
            public void onSuccess(AdNetwork network) {
                // Recording the showing adapter lets adGratified tell Tellalin rewards from
                // third-party ones, and lets adClosed release the right adapter.
                cachedAds.put(config, network);
                // Marked as showing before the adapter is asked, so a close reported during showAd
                // is still handled.
                showing.add(config);
                network.showAd(config, new Callbacks.WithOnlyFailure<String>() {
                    @Override
                    public void onFailure(String error) {
                        // A failed show is unmarked, so a later close for it is not reported.
                        showing.remove(config);
                        failedToShow(config, error);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                failedToShow(config, error);
            }
        });
    }

    private void failedToShow(AdConfig config, String error) {
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdFailedToShow(config.screenName, config.isRewarded, error);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialFailedToShow(config.screenName, config.isRewarded, error);
        }
    }

    // ------------------- Events from the adapters -------------------

    private void track(AdNetworkInfo info, NetworkTrackerEvents event) {
        // Every adapter event is logged to the session tracker under the network id before the
        // delegate hears of it.
        SessionTracker.trackNetworkEvent(applicationContext, info.getNetworkId(), event);
    }

    public void adDisplayed(AdConfig config, AdNetworkInfo info) {
        track(info, NetworkTrackerEvents.AD_DISPLAYED);
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdDisplayed(config.screenName, config.isRewarded);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialDisplayed(config.screenName, config.isRewarded);
        }
    }

    public void adCompleted(AdConfig config, AdNetworkInfo info) {
        track(info, NetworkTrackerEvents.AD_COMPLETED);
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdCompleted(config.screenName, config.isRewarded);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialCompleted(config.screenName, config.isRewarded);
        }
    }

    public void adSkipped(AdConfig config, AdNetworkInfo info) {
        track(info, NetworkTrackerEvents.AD_SKIPPED);
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdSkipped(config.screenName, config.isRewarded);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialSkipped(config.screenName, config.isRewarded);
        }
    }

    /**
     * A reward granted by a third-party network is also reported to the Tellalin server.
     */
    public void adGratified(AdConfig config, double amount, AdNetworkInfo info) {
        track(info, NetworkTrackerEvents.AD_GRATIFIED);
        // The adapter is looked up by config. A reward that comes after the close has removed the
        // entry is therefore treated as third-party and reported to the server.
        AdNetwork network = cachedAds.get(config);
        if (network == null || !network.isTellalinNetwork()) {
            new SendMediationGratifyTask(applicationContext, new MediationData(info.getNetworkId(), amount)).execute();
        }
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdGratified(config.screenName, config.isRewarded, amount);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialGratified(config.screenName, config.isRewarded, amount);
        }
    }

    /**
     * Only the first close of a show is reported; the ad is used up.
     */
    public void adClosed(AdConfig config, AdNetworkInfo info) {
        // Set.remove returns false for a config that is not being shown, which drops duplicate
        // closes and closes of shows never started here.
        if (!showing.remove(config)) {
            return;
        }
        track(info, NetworkTrackerEvents.AD_CLOSED);
        // Removing the entry means the next cache or show no longer prefers this adapter; the
        // adapter itself is told through adClosed.
        AdNetwork network = cachedAds.remove(config);
        if (network != null) {
            network.adClosed(config);
        }
        if (config.adFormat == AdFormat.VIDEO && videoAdDelegate != null) {
            videoAdDelegate.videoAdClosed(config.screenName, config.isRewarded);
        } else if (config.adFormat == AdFormat.INTERSTITIAL && interstitialDelegate != null) {
            interstitialDelegate.interstitialClosed(config.screenName, config.isRewarded);
        }
    }

    // ------------------- Banners -------------------

    public void loadBanner(String bannerId, TellalinBannerView container) {
        // Built fresh on each call. Since equality ignores size, it finds the unit of an earlier
        // load of the same id, while the new container's width and height go with this load's
        // requests.
        AdConfig config = AdConfig.createWith(bannerId, false, AdFormat.BANNER);
        config.sWidth = container.getWidth();
        config.sHeight = container.getHeight();
        BannerUnit unit = bannerUnits.get(config);
        if (unit == null) {
            unit = new BannerUnit();
            bannerUnits.put(config, unit);
        }
        // Several containers can share one banner id; each is added only once.
        if (!unit.getContainerList().contains(container)) {
            unit.getContainerList().add(container);
        }
        // Cancels any pending refresh so that it does not run alongside this load.
        handler.removeCallbacks(bannerRefreshes.remove(config));
        reloadBanner(config, unit);
    }

    /**
     * Releases the banner a network holds for the config, so that the load makes a new request.
     */
    private void reloadBanner(AdConfig config, BannerUnit unit) {
        // An adapter still holding the previous banner gets destroyBannerAd before any adapter is
        // asked again, the same one included.
        AdNetwork held = bannerNetworks.remove(config);
        if (held != null) {
            held.destroyBannerAd(config);
        }
        loadBanner(config, unit, candidates(config).iterator());
    }

    /**
     * Tries the next adapter; one that fails or does not answer within the caching timeout gives
     * way to the one after it.
     */
    private void loadBanner(final AdConfig config, final BannerUnit unit, final Iterator<AdNetwork> next) {
        // When every adapter has failed, a refresh is still scheduled, with the 60 s default since
        // no campaign is known.
        if (!next.hasNext()) {
            if (bannerAdDelegate != null) {
                bannerAdDelegate.bannerLoadFailed(config.screenName, "No network could load a banner");
            }
            scheduleRefresh(config, unit, null);
            return;
        }
        final AdNetwork network = next.next();
        network.loadBannerAd(config, unit, withTimeout(network, config, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign campaign) {
                // Remembered so that the next reload, or the teardown of the last container,
                // releases this adapter's banner.
                bannerNetworks.put(config, network);
                if (bannerAdDelegate != null) {
                    bannerAdDelegate.bannerLoaded(config.screenName);
                }
                scheduleRefresh(config, unit, campaign);
            }

            @Override
            public void onFailure(String error) {
                loadBanner(config, unit, next);
            }
        }));
    }

    /**
     * With auto refresh on, loads the banner again after the campaign's refresh rate (60 s without one).
     */
    private void scheduleRefresh(final AdConfig config, final BannerUnit unit, AdCampaign campaign) {
        // Skipped when auto refresh is off or when the unit is no longer the one registered for
        // the id, for example after destroyContainer removed it. This way a load that ends late
        // does not revive a torn-down banner.
        if (!autoRefresh || bannerUnits.get(config) != unit) {
            return;
        }
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Removed before reloading so that the map holds only refreshes still pending.
                bannerRefreshes.remove(config);
                reloadBanner(config, unit);
            }
        };
        bannerRefreshes.put(config, refresh);
        // The refresh rate is handed to postDelayed as milliseconds; 60000 is one minute.
        handler.postDelayed(refresh, campaign != null ? campaign.getBannerRefreshRate() : 60000);
    }

    public void shouldAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void destroyContainer(TellalinBannerView container) {
        // An explicit iterator lets entries be removed while looping.
        for (Iterator<Map.Entry<AdConfig, BannerUnit>> units = bannerUnits.entrySet().iterator(); units.hasNext(); ) {
            Map.Entry<AdConfig, BannerUnit> unit = units.next();
            // A unit is torn down only when this was its last container; the container is removed
            // from every unit that lists it.
            if (unit.getValue().getContainerList().remove(container) && unit.getValue().getContainerList().isEmpty()) {
                units.remove();
                // Cancels the pending refresh and releases the loaded banner, so nothing reloads
                // for an id with no container.
                handler.removeCallbacks(bannerRefreshes.remove(unit.getKey()));
                AdNetwork network = bannerNetworks.remove(unit.getKey());
                if (network != null) {
                    network.destroyBannerAd(unit.getKey());
                }
            }
        }
    }
}
