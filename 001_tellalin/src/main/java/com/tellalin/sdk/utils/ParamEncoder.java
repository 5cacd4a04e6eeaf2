/*
 * Builds the query fragments that identify the app, device and user on server requests. Each
 * parameter goes through UrlParamAppender.appendParam, which calls back into encode here, so every
 * value is UTF-8 URL-encoded and a null value gives an empty parameter. buildDefaultClientParams
 * sends the application id and the device fields. buildClientParams puts an id, a timestamp and a
 * hashed token before the same device fields. It then adds the user details the app supplied, and
 * the last known location when asked.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.tellalin.TellalinAds;
import com.tellalin.app.pokktsdk.util.HashUtil;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.models.TellalinUserDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the client parameters every request to the Tellalin server carries, each starting with "&".
 */
public final class ParamEncoder {

    /**
     * URL-encodes a value (UTF-8); null becomes "".
     */
    public static String encode(String value) {
        try {
            // Spaces become "+" and reserved characters become %XX: "a b&c" becomes "a+b%26c".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            return "";
        }
    }

    /**
     * The application id and what the server needs to know of the device and the app.
     */
    public static String buildDefaultClientParams(Context context, String applicationId) {
        StringBuilder sb = new StringBuilder();
        // The key carries its own "&", so the result begins with "&appId=" and has no "?".
        UrlParamAppender.appendParam(sb, "&appId=", applicationId);
        appendDeviceParams(context, sb);
        return sb.toString();
    }

    /**
     * Shared by both builders, so default and full requests report the same device fields.
     */
    private static void appendDeviceParams(Context context, StringBuilder sb) {
        UrlParamAppender.appendParam(sb, "&sdk_version=", TellalinAds.getSDKVersion());
        UrlParamAppender.appendParam(sb, "&os=", "android");
        UrlParamAppender.appendParam(sb, "&os_version=", AppInfo.getOsVersion());
        // Manufacturer and model are joined by a space and sent as one encoded value.
        UrlParamAppender.appendParam(sb, "&device=", Build.MANUFACTURER + " " + Build.MODEL);
        UrlParamAppender.appendParam(sb, "&package=", context.getPackageName());
        // Sent even when empty, as "&app_version=" with no value.
        UrlParamAppender.appendParam(sb, "&app_version=", AppInfo.getAppVersion(context));
        UrlParamAppender.appendParam(sb, "&connection=", AppInfo.getConnectionType(context));
    }

    /**
     * The device and app parameters, the user details the app gave, and a token: the MD5 of os id,
     * timestamp and the given key. The location goes only with includeLocation.
     */
    public static String buildClientParams(Context context, String key, boolean includeLocation) {
        String osId = AppInfo.getOsId(context);
        // One reading of the clock goes into both the timestamp parameter and the hash, so the two
        // always match.
        String timestamp = Long.toString(AppInfo.getCurrentTime());
        StringBuilder sb = new StringBuilder();
        UrlParamAppender.appendParam(sb, "&os_id=", osId);
        UrlParamAppender.appendParam(sb, "&timestamp=", timestamp);
        // The parts are joined without separators: os id "abc", timestamp "123" and key "k" hash
        // "abc123k"; a null key adds the text "null".
        UrlParamAppender.appendParam(sb, "&token=", HashUtil.md5(osId + timestamp + key));
        appendDeviceParams(context, sb);

        // The user details are whatever the app last gave AdManager; without them, no user fields
        // are sent.
        TellalinUserDetails user = AdManager.getInstance().getUserDetails();
        if (user != null) {
            // Skipped when null or empty, unlike the device fields above, which are always
            // written.
            UrlParamAppender.appendOptionalParam(sb, "&name=", user.getName());
            UrlParamAppender.appendOptionalParam(sb, "&age=", user.getAge());
            UrlParamAppender.appendOptionalParam(sb, "&sex=", user.getSex());
            UrlParamAppender.appendOptionalParam(sb, "&location=", user.getLocation());
            UrlParamAppender.appendOptionalParam(sb, "&marital_status=", user.getMaritalStatus());
            UrlParamAppender.appendOptionalParam(sb, "&birthday=", user.getBirthday());
            UrlParamAppender.appendOptionalParam(sb, "&facebook_id=", user.getFacebookId());
            UrlParamAppender.appendOptionalParam(sb, "&twitter_handle=", user.getTwitterHandle());
            UrlParamAppender.appendOptionalParam(sb, "&education=", user.getEducationInformation());
            UrlParamAppender.appendOptionalParam(sb, "&nationality=", user.getNationality());
            UrlParamAppender.appendOptionalParam(sb, "&employment_status=", user.getEmploymentStatus());
            UrlParamAppender.appendOptionalParam(sb, "&email=", user.getEmailAddress());
            UrlParamAppender.appendOptionalParam(sb, "&maturity_rating=", user.getMaturityRating());
            UrlParamAppender.appendOptionalParam(sb, "&mobile=", user.getMobileNumber());
        }
        // Read only when asked, and only from cached fixes; without permission or a fix, neither
        // lat nor lon is sent.
        Location location = includeLocation ? AppInfo.getDeviceLocation(context) : null;
        if (location != null) {
            // Double.toString can give scientific notation for small values, e.g. 0.0001 becomes
            // "1.0E-4".
            UrlParamAppender.appendParam(sb, "&lat=", Double.toString(location.getLatitude()));
            UrlParamAppender.appendParam(sb, "&lon=", Double.toString(location.getLongitude()));
        }
        return sb.toString();
    }
}
