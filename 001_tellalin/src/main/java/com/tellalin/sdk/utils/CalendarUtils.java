/*
 * Turns a page's calendar event into an insert intent for the device calendar app, and parses the
 * time values pages hand over. addEvent parses start and end while building the intent, so a badly
 * formed time throws ParseException to the caller before any activity is started.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.sdk.models.CalendarEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CalendarUtils {

    /**
     * Offers the event to the calendar app; start and end are "yyyy-MM-dd HH:mm", a repeating one
     * has a frequency (daily, weekly, monthly, yearly) and a count.
     */
    public static void addEvent(Context context, CalendarEvent event) throws Exception {
        // The pattern has no zone, so times are read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, format.parse(event.getStartTime()).getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, format.parse(event.getEndTime()).getTime());
        if (StringUtils.isNotEmpty(event.getFrequency())) {
            // The RRULE is the upper-cased frequency plus an optional count: "weekly" with count
            // "4" gives FREQ=WEEKLY;COUNT=4, and without a count the rule sets no end.
            intent.putExtra(CalendarContract.Events.RRULE, "FREQ=" + event.getFrequency().toUpperCase(Locale.US)
                    + (StringUtils.isNotEmpty(event.getFrequencyCount()) ? ";COUNT=" + event.getFrequencyCount() : ""));
        }
        context.startActivity(intent);
    }

    /**
     * A time as a page gives it: ms since 1970, or an ISO date such as a Date's JSON
     * ("2026-12-20T18:00:00.000Z").
     */
    public static long parseTime(Object time) throws ParseException {
        // Any Number, such as a JSON integer or double, is truncated to long milliseconds.
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        // A null time becomes the text "null" and later fails with ParseException.
        String text = String.valueOf(time).trim();
        // An all-digit string is epoch milliseconds; a sign or decimal point falls through to date
        // parsing.
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        // A dot picks the pattern with milliseconds; XXX accepts "Z" or an offset such as
        // "+02:00".
        String format = text.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX";
        return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
    }
}
