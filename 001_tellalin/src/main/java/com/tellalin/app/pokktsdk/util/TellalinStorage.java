/*
 * Reads and writes the SDK's settings, keys and notification counters in one private
 * SharedPreferences file, tellalin_storage. getStore makes a new instance on every call, but all
 * instances share that file, so a value written through one is seen by the others. Each setter
 * makes its own edit and ends it with apply, which updates memory at once and writes to disk
 * later. Getters return the stored value, or a fixed default when nothing was written.
 */
package com.tellalin.app.pokktsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalin.sdk.utils.AppInfo;

/**
 * The SDK's settings and keys, kept in the app's private SharedPreferences so they outlive a restart.
 */
public final class TellalinStorage {

    private final Context context;

    private final SharedPreferences preferences;

    private TellalinStorage(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("tellalin_storage", Context.MODE_PRIVATE);
    }

    public static TellalinStorage getStore(Context context) {
        return new TellalinStorage(context);
    }

    private void put(String name, String value) {
        // Each put is a separate edit, so several setters in a row mean several apply calls rather
        // than one batch.
        preferences.edit().putString(name, value).apply();
    }

    private void put(String name, int value) {
        // Numbers are stored as ints and read back with getInt, which throws ClassCastException if
        // the same key held a value of another type.
        preferences.edit().putInt(name, value).apply();
    }

    private void put(String name, boolean value) {
        preferences.edit().putBoolean(name, value).apply();
    }

    // the server's settings of a campaign answer

    public void setMaxCachedVideos(String count) {
        // Kept as the text the server sent; it becomes an int only when read.
        put("max_cached_videos", count);
    }

    public int getMaxCachedVideos() {
        try {
            // Missing, blank or non-integer text gives 3; spaces are trimmed first, so " 5 " gives
            // 5.
            return Integer.parseInt(preferences.getString("max_cached_videos", "3").trim());
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    public void setVideoCacheTtl(int ttl) {
        put("video_cache_ttl", ttl);
    }

    public void setBranding(String branding) {
        put("branding", branding);
    }

    public void setSkipConfirmShowDialog(int show) {
        put("skip_confirm_show_dialog", show);
    }

    public boolean isSkipConfirmShown() {
        // Only the stored int 1 counts as shown; the default 0 and any other number give false.
        return preferences.getInt("skip_confirm_show_dialog", 0) == 1;
    }

    public void setSkipConfirmMessage(String message) {
        put("skip_confirm_message", message);
    }

    public String getSkipConfirmMessage() {
        // Each skip-dialog text falls back to its built-in English wording until the server sends
        // one.
        return preferences.getString("skip_confirm_message", "Skip this video and lose your reward?");
    }

    public void setSkipConfirmYesLabel(String label) {
        put("skip_confirm_yes_label", label);
    }

    public String getSkipConfirmYesLabel() {
        return preferences.getString("skip_confirm_yes_label", "Skip");
    }

    public void setSkipConfirmNoLabel(String label) {
        put("skip_confirm_no_label", label);
    }

    public String getSkipConfirmNoLabel() {
        return preferences.getString("skip_confirm_no_label", "Keep watching");
    }

    public void setSkipConfirmTimerMessage(String message) {
        put("skip_confirm_timer_message", message);
    }

    public void setIncentMessage(String message) {
        put("incent_message", message);
    }

    public String getIncentMessage() {
        return preferences.getString("incent_message", "");
    }

    public void setShowMute(int show) {
        put("show_mute", show);
    }

    public int getShowMute() {
        return preferences.getInt("show_mute", 0);
    }

    public void setVpaidBackgroundImage(String image) {
        put("vpaid_background_image", image);
    }

    public String getVpaidBackgroundImage() {
        return preferences.getString("vpaid_background_image", "");
    }

    public void setTrackViewability(boolean track) {
        put("track_viewability", track);
    }

    public void setViewabilityPauseDuration(int seconds) {
        put("viewability_pause_duration", seconds);
    }

    public void setViewabilityText(String text) {
        put("viewability_text", text);
    }

    public void setBackDisableFlag(int flag) {
        put("back_disable_flag", flag);
    }

    public int getBackDisableFlag() {
        return preferences.getInt("back_disable_flag", 0);
    }

    /**
     * The media type a VPAID campaign's creative is picked by.
     */
    public String getCreativePreference() {
        return preferences.getString("creative_preference", "javascript");
    }

    /**
     * Whether the user limited ad tracking.
     */
    public boolean isOptOut() {
        return preferences.getBoolean("opt_out", false);
    }

    public String getKey() {
        // null, not an empty string, until set; the access and security keys behave the same way.
        return preferences.getString("key", null);
    }

    public void setKey(String key) {
        put("key", key);
    }

    public String getAccessKey() {
        return preferences.getString("access_key", null);
    }

    public void setAccessKey(String accessKey) {
        put("access_key", accessKey);
    }

    public String getSecurityKey() {
        return preferences.getString("security_key", null);
    }

    public void setSecurityKey(String securityKey) {
        put("security_key", securityKey);
    }

    public int getOfferExpiryDays() {
        return preferences.getInt("offer_expiry_days", 7);
    }

    public void setOfferExpiryDays(int days) {
        put("offer_expiry_days", days);
    }

    /**
     * Seconds one adapter may take to cache an ad before the next one is tried.
     */
    public int getCachingTimeout() {
        return preferences.getInt("caching_timeout", 30);
    }

    public void setCachingTimeout(int seconds) {
        put("caching_timeout", seconds);
    }

    /**
     * Minutes between two notification pulls.
     */
    public int getNotificationPullFrequency() {
        return preferences.getInt("notification_pull_frequency", 60);
    }

    public void setNotificationPullFrequency(int minutes) {
        put("notification_pull_frequency", minutes);
    }

    /**
     * Seconds an HTTP request may take to connect, and again to read.
     */
    public int getHttpRequestsTimeout() {
        return preferences.getInt("http_requests_timeout", 30);
    }

    public void setHttpRequestsTimeout(int seconds) {
        put("http_requests_timeout", seconds);
    }

    /**
     * The device's advertising id; without Google Play services, its Android id.
     */
    public String getAdId() {
        return AppInfo.getOsId(context);
    }

    // the notifications shown in the last hour and day that one was shown, for the hourly and daily limits

    public int getLastNotificationHour() {
        // -1 means no notification has been recorded yet; the matching counts start at 0.
        return preferences.getInt("last_notification_hour", -1);
    }

    public void setLastNotificationHour(int hour) {
        put("last_notification_hour", hour);
    }

    public int getHourNotificationCount() {
        return preferences.getInt("hour_notification_count", 0);
    }

    public void setHourNotificationCount(int count) {
        put("hour_notification_count", count);
    }

    public int getLastNotificationDay() {
        return preferences.getInt("last_notification_day", -1);
    }

    public void setLastNotificationDay(int day) {
        put("last_notification_day", day);
    }

    public int getDayNotificationCount() {
        return preferences.getInt("day_notification_count", 0);
    }

    public void setDayNotificationCount(int count) {
        put("day_notification_count", count);
    }

    public boolean isInstallNotified() {
        // Once set it stays true, since nothing in this class writes false.
        return preferences.getBoolean("install_notified", false);
    }

    public void setInstallNotified() {
        put("install_notified", true);
    }
}
