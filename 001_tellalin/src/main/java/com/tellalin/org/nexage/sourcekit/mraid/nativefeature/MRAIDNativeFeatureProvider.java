/*
 * Turns an MRAID ad's requests into Android intents or a download: calls, texts and mail get their
 * scheme prefixed, media and links open with ACTION_VIEW, calendar JSON becomes an insert intent
 * and intent: URLs resolve with a browser fallback. Calling, texting, calendar and picture storage
 * first ask MRAIDNativeFeatureManager; the rest always run. Every launch goes through one wrapper
 * that logs instead of throwing.
 */
package com.tellalin.org.nexage.sourcekit.mraid.nativefeature;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.CalendarUtils;

import org.json.JSONObject;

/**
 * Carries out an MRAID ad's requests, each through the app that handles it.
 */
public class MRAIDNativeFeatureProvider {

    private final Context context;
    private final MRAIDNativeFeatureManager manager;

    public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager manager) {
        this.context = context;
        this.manager = manager;
    }

    private void start(Intent intent) {
        try {
            // Failures such as ActivityNotFoundException, when no app takes the intent, are logged
            // and swallowed, so an ad's request never crashes the host.
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.printStackTrace("no app for " + intent, e);
        }
    }

    private static String scheme(String scheme, String value) {
        // Adds the scheme only when it is missing: scheme("tel", "555") gives "tel:555", while
        // "tel:555" is kept as it is.
        return value.startsWith(scheme + ":") ? value : scheme + ":" + value;
    }

    public void callTel(String url) {
        if (manager.isSupported("tel")) {
            // ACTION_DIAL only fills in the dialler; the user still places the call.
            start(new Intent(Intent.ACTION_DIAL, Uri.parse(scheme("tel", url))));
        }
    }

    public void sendSms(String phone) {
        if (manager.isSupported("sms")) {
            start(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme("sms", phone))));
        }
    }

    public void sendMail(String emailAddress) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme("mailto", emailAddress))));
    }

    public void openBrowser(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void playVideo(String url) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
    }

    public void playAudio(String url) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*"));
    }

    public void openCamera() {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /**
     * The MRAID calendar event: description, start, end (ms since 1970 or ISO dates as the page's
     * Date gives them) and summary.
     */
    public void createCalendarEvent(String eventJSON) {
        if (!manager.isSupported("calendar")) {
            return;
        }
        try {
            JSONObject event = new JSONObject(eventJSON);
            // Missing keys become empty strings through optString. The ad's description becomes
            // the title and its summary becomes the event description. CalendarUtils.parseTime
            // gets the raw start and end values, number or string. Any exception from it or from
            // bad JSON is logged, and the calendar does not open.
            start(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, event.optString("description"))
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.optString("summary"))
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, CalendarUtils.parseTime(event.opt("start")))
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, CalendarUtils.parseTime(event.opt("end"))));
        } catch (Exception e) {
            Logger.printStackTrace("invalid calendar event " + eventJSON, e);
        }
    }

    /**
     * The system's download manager saves the picture to the device's pictures, where the gallery
     * shows it.
     */
    public void storePicture(String url) {
        if (!manager.isSupported("storePicture")) {
            return;
        }
        try {
            // The request is only queued and runs in the background, so a download that fails
            // later is not reported here.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, FileUtils.getFileName(url, "TELLALIN"));
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            Logger.printStackTrace("picture not stored: " + url, e);
        }
    }

    /**
     * An intent: URL that an app resolves is started; otherwise the fallback URL is opened.
     */
    public void openIntent(String intentUrl, String fallbackUrl) {
        try {
            // The BROWSABLE category limits the match to activities that accept links from a
            // browser.
            Intent intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component and selector cleared, an ad cannot name one specific activity;
            // only the action, data and categories choose the app.
            intent.setComponent(null);
            intent.setSelector(null);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                start(intent);
                return;
            }
        } catch (Exception e) {
            Logger.printStackTrace("invalid intent " + intentUrl, e);
        }
        // Reached both when no activity resolves and when the URI fails to parse; a null or empty
        // fallback leaves the request unanswered.
        if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
            openBrowser(fallbackUrl);
        }
    }
}
