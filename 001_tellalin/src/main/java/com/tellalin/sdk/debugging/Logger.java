/*
 * All output goes through write, which checks the cached switch, prints to logcat and appends to
 * the file under one class lock. The switch is read lazily from preferences on first use and then
 * cached; setShouldLog updates both the preference and the cache. The context comes from AdManager
 * when it has one, otherwise from the one setShouldLog stored. exportLog and exportLogToCloud read
 * the file back, for sharing or for upload.
 */
package com.tellalin.sdk.debugging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's log. While debugging is on (a switch kept in SharedPreferences) each line goes to
 * android.util.Log and to the log file in the app's files directory; while it is off nothing is written.
 */
public final class Logger {

    private static final String TAG = "Tellalin";

    /**
     * Null means not yet read from preferences; once set, it is changed only by setShouldLog.
     */
    private static Boolean shouldLog;

    /** the application context setShouldLog was given, for lines logged before the SDK is configured */
    private static Context givenContext;

    /**
     * Prefers AdManager's context; before AdManager has one, falls back to givenContext, which may
     * still be null.
     */
    private static Context context() {
        Context context = AdManager.getInstance().getApplicationContext();
        return context != null ? context : givenContext;
    }

    public static synchronized boolean getShouldLog() {
        if (shouldLog == null) {
            Context context = context();
            // With no context at all it answers false but leaves shouldLog null, so the preference
            // is read again on the next call.
            if (context == null) {
                return false;
            }
            shouldLog = context.getSharedPreferences("tellalin_debug", Context.MODE_PRIVATE)
                    .getBoolean("should_log", false);
        }
        return shouldLog;
    }

    public static synchronized void setShouldLog(Context context, boolean log) {
        // Keeping the application context holds no Activity, and lets logging find a context
        // before AdManager has one.
        givenContext = context.getApplicationContext();
        context.getSharedPreferences("tellalin_debug", Context.MODE_PRIVATE).edit()
                .putBoolean("should_log", log).apply();
        // apply writes in the background, so the cache is set directly and the new value takes
        // effect at once.
        shouldLog = log;
    }

    private static File logFile(Context context) {
        return new File(context.getFilesDir(), "tellalin_log.txt");
    }

    /**
     * The class lock keeps lines from different threads from interleaving in the file.
     */
    private static synchronized void write(int priority, String message) {
        if (!getShouldLog()) {
            return;
        }
        // Logcat gets the line even when no context is known; only the file needs one.
        Log.println(priority, TAG, message);
        Context context = context();
        if (context == null) {
            return;
        }
        // Opened in append mode and closed after each line, so the file grows across sessions and
        // nothing here trims it.
        try (FileWriter writer = new FileWriter(logFile(context), true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            // Write errors are reported to logcat only.
            Log.e(TAG, "cannot write the log file", e);
        }
    }

    public static void i(String message) {
        write(Log.INFO, message);
    }

    public static void d(String message) {
        write(Log.DEBUG, message);
    }

    public static void e(String message) {
        write(Log.ERROR, message);
    }

    public static void logTracker(String message) {
        write(Log.INFO, "[tracker] " + message);
    }

    public static void printStackTrace(Throwable throwable) {
        // With an empty message the entry starts with a blank line, then the trace.
        printStackTrace("", throwable);
    }

    public static void printStackTrace(String message, Throwable throwable) {
        StringWriter trace = new StringWriter();
        // The trace is rendered into a string first, so it goes out as a single log entry.
        throwable.printStackTrace(new PrintWriter(trace));
        write(Log.ERROR, message + "\n" + trace);
    }

    /**
     * Does not check shouldLog, so an existing file is read even while logging is off; a missing
     * file logs an error and yields an empty string.
     */
    private static String readLog(Context context) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile(context)))) {
            // Lines are rejoined with '\n', so a non-empty result always ends with a newline.
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read the log file", e);
        }
        return text.toString();
    }

    /**
     * Offers the log file's text to any app that takes shared text.
     */
    public static void exportLog(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Tellalin SDK log");
        // The file is read on the calling thread before the chooser opens.
        send.putExtra(Intent.EXTRA_TEXT, readLog(activity));
        activity.startActivity(Intent.createChooser(send, "Export log"));
    }

    /**
     * Uploads the log file's text to the Tellalin server.
     */
    public static void exportLogToCloud(final Context context) {
        // The file is read up front, on the caller's thread; the task then sends it as the log
        // form field.
        final String log = readLog(context);
        new NetworkTask(context) {
            @Override
            protected String buildUrl() {
                return "https://vdo.tellalin.com/api/logs/upload";
            }

            @Override
            protected String buildBody() {
                // The body holds the same key and app id as fetch, then the client parameters with
                // false where fetch passes true, and the log itself last.
                StringBuilder sb = new StringBuilder();
                UrlParamAppender.appendParam(sb, "key=", TellalinStorage.getStore(context).getKey());
                UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
                sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), false));
                UrlParamAppender.appendParam(sb, "&log=", log);
                return sb.toString();
            }

            @Override
            protected Object processResult(String response) {
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The outcome is only logged, and that line itself lands in the file; nothing is
                // reported back to the caller.
                i(InputValidator.isValid((String) result) ? "log uploaded" : "log upload failed");
            }
        }.execute();
    }
}
