/*
 * Implements all four TellalinAds delegate interfaces and records every callback as one line of
 * text in received, in arrival order. install registers the instance with the video, interstitial,
 * banner and in-game ad APIs. await runs until a line with a given prefix has arrived. Tests
 * compare received as a whole list, or clear it to watch a later step.
 */
package com.tellalin;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's delegates: each callback is kept as one line, its name and arguments.
 */
public class RecordingDelegate implements TellalinAds.VideoAd.VideoAdDelegate,
        TellalinAds.Interstitial.InterstitialDelegate, TellalinAds.Banner.BannerAdDelegate,
        TellalinAds.InGameAd.IGADelegate {

    /**
     * Lines accumulate until a test clears the list; nothing here removes them.
     */
    public final List<String> received = new ArrayList<>();

    /**
     * Each argument is appended after a space using its string form. Booleans print as true or
     * false, doubles print as 25.0 or 0.0, and a null error prints as null.
     */
    private void add(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        received.add(line.toString());
    }

    /**
     * The delegate is set on all four ad types, and the instance is returned so it can be chained
     * with the start call.
     */
    public RecordingDelegate install() {
        TellalinAds.VideoAd.setDelegate(this);
        TellalinAds.Interstitial.setDelegate(this);
        TellalinAds.Banner.setDelegate(this);
        TellalinAds.InGameAd.setDelegate(this);
        return this;
    }

    /**
     * Waits, running the main looper, until a callback starting with the line arrives.
     */
    public void await(String line) throws Exception {
        try {
            // The match is by prefix, so a bare callback name matches any arguments, and trailing
            // error text never has to be spelled out.
            TestSupport.until(() -> received.stream().anyMatch(r -> r.startsWith(line)));
        } catch (AssertionError e) {
            // The failure message lists everything received so far, which shows what arrived
            // instead.
            throw new AssertionError("no " + line + " among " + received);
        }
    }

    /**
     * Every override passes its arguments in declared order, so recorded lines read as the name
     * followed by id, incent and any value.
     */
    @Override public void videoAdCachingCompleted(String id, boolean incent, double credit) { add("videoAdCachingCompleted", id, incent, credit); }
    @Override public void videoAdCachingFailed(String id, boolean incent, String error) { add("videoAdCachingFailed", id, incent, error); }
    @Override public void videoAdAvailabilityStatus(String id, boolean incent, boolean available) { add("videoAdAvailabilityStatus", id, incent, available); }
    @Override public void videoAdDisplayed(String id, boolean incent) { add("videoAdDisplayed", id, incent); }
    @Override public void videoAdClosed(String id, boolean incent) { add("videoAdClosed", id, incent); }
    @Override public void videoAdFailedToShow(String id, boolean incent, String error) { add("videoAdFailedToShow", id, incent, error); }
    @Override public void videoAdCompleted(String id, boolean incent) { add("videoAdCompleted", id, incent); }
    @Override public void videoAdGratified(String id, boolean incent, double amount) { add("videoAdGratified", id, incent, amount); }
    @Override public void videoAdSkipped(String id, boolean incent) { add("videoAdSkipped", id, incent); }
    @Override public void interstitialCachingCompleted(String id, boolean incent, double credit) { add("interstitialCachingCompleted", id, incent, credit); }
    @Override public void interstitialCachingFailed(String id, boolean incent, String error) { add("interstitialCachingFailed", id, incent, error); }
    @Override public void interstitialAvailabilityStatus(String id, boolean incent, boolean available) { add("interstitialAvailabilityStatus", id, incent, available); }
    @Override public void interstitialDisplayed(String id, boolean incent) { add("interstitialDisplayed", id, incent); }
    @Override public void interstitialClosed(String id, boolean incent) { add("interstitialClosed", id, incent); }
    @Override public void interstitialFailedToShow(String id, boolean incent, String error) { add("interstitialFailedToShow", id, incent, error); }
    @Override public void interstitialCompleted(String id, boolean incent) { add("interstitialCompleted", id, incent); }
    @Override public void interstitialGratified(String id, boolean incent, double amount) { add("interstitialGratified", id, incent, amount); }
    @Override public void interstitialSkipped(String id, boolean incent) { add("interstitialSkipped", id, incent); }
    @Override public void bannerLoaded(String id) { add("bannerLoaded", id); }
    @Override public void bannerLoadFailed(String id, String error) { add("bannerLoadFailed", id, error); }
    @Override public void igaAssetsReady(String id, String assetType) { add("igaAssetsReady", id, assetType); }
    @Override public void igaAssetsFailed(String id, String assetType) { add("igaAssetsFailed", id, assetType); }
}
