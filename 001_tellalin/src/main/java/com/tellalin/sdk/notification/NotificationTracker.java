/*
 * Works out from a NotificationData the first time after now that falls on the notification's hour
 * and matches its repeat rule. It then sets an RTC_WAKEUP alarm for that time, with a
 * PendingIntent keyed by the notification id. The same PendingIntent is rebuilt to replace or
 * cancel an alarm. updateMonthlyDay stores a new day in tbl_notification before scheduling again.
 */
package com.tellalin.sdk.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tellalin.app.pokktsdk.util.DatabaseHelper;
import com.tellalin.sdk.debugging.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sets the alarms that start NotificationService to show a notification: daily and weekly ones
 * repeat, a monthly one is set again for the next month each time it is shown, a one-time one
 * fires once.
 */
public class NotificationTracker {

    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private final Context context;

    public NotificationTracker(Context context) {
        this.context = context;
    }

    private PendingIntent alarmIntent(String notificationId) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("com.app.pokktsdk.SCHEDULE_NOTIFICATION");
        intent.putExtra("NOTIFICATION_ID", notificationId);
        // The id is parsed into the request code, so it must be numeric. Equal ids give the same
        // PendingIntent, which FLAG_UPDATE_CURRENT updates and cancel finds.
        return PendingIntent.getService(context, Integer.parseInt(notificationId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first time after now the notification is due, or null when it is not due again.
     */
    static Calendar nextTime(NotificationData data, Calendar now) throws Exception {
        // Works on a copy, so the caller's now stays unchanged for the after checks.
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(data.getHour().trim()));
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        String repeatBy = data.getRepeatBy() == null ? "" : data.getRepeatBy().trim().toLowerCase(Locale.US);
        if (repeatBy.equals("daily")) {
            // At 10:30 with hour 9, today's 09:00 is not after now, so the result becomes 09:00
            // tomorrow.
            if (!at.after(now)) {
                at.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (repeatBy.equals("weekly")) {
            // Moves within the current week, which may land in the past; the check below then adds
            // a week.
            at.set(Calendar.DAY_OF_WEEK, Integer.parseInt(data.getDays().trim()));
            if (!at.after(now)) {
                at.add(Calendar.WEEK_OF_YEAR, 1);
            }
        } else if (repeatBy.equals("monthly")) {
            // Calendar is lenient by default, so a day past the month's end rolls into the next
            // month.
            at.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data.getDates().trim()));
            if (!at.after(now)) {
                at.add(Calendar.MONTH, 1);
            }
        } else {
            // Any repeat_by other than the three above, an empty one included, is read as a
            // one-time yyyy-MM-dd date and kept at the set hour.
            Calendar date = Calendar.getInstance();
            date.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(data.getDates().trim()));
            at.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            if (!at.after(now)) {
                // A one-time date that has already passed is not scheduled at all.
                return null;
            }
        }
        return at;
    }

    public void schedule(NotificationData data) {
        try {
            Calendar next = nextTime(data, Calendar.getInstance());
            if (next == null) {
                Logger.i("notification " + data.getNotificationId() + " is not due again");
                return;
            }
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarm = alarmIntent(data.getNotificationId());
            if ("daily".equalsIgnoreCase(data.getRepeatBy())) {
                // frequency counts days and is at least 1, so "3" repeats every 3 days and "0"
                // repeats every day.
                alarms.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                        Math.max(1, Integer.parseInt(data.getFrequency().trim())) * DAY, alarm);
            } else if ("weekly".equalsIgnoreCase(data.getRepeatBy())) {
                alarms.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), 7 * DAY, alarm);
            } else {
                // Monthly and one-time notifications get a single alarm that does not repeat.
                alarms.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarm);
            }
            Logger.i("notification " + data.getNotificationId() + " scheduled for " + next.getTime());
        } catch (Exception e) {
            Logger.printStackTrace("cannot schedule notification " + data.getNotificationId(), e);
        }
    }

    public void cancel(String notificationId) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(notificationId));
    }

    /**
     * A monthly notification was shown on that day of the month: it is due on that day from now on.
     */
    public void updateMonthlyDay(NotificationData data, String dayOfMonth) {
        // The object is updated first, so the schedule call below computes with the new day.
        data.setDates(dayOfMonth);
        DatabaseHelper database = new DatabaseHelper(context);
        try {
            database.open();
            database.update("tbl_notification", new String[]{"dates"}, new String[]{dayOfMonth},
                    "notification_id=?", new String[]{data.getNotificationId()});
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            database.close();
        }
        // Shown at 09:05 on the 15th with hour 9, the 15th at 09:00 is already past, so the next
        // alarm is on the 15th of the next month.
        schedule(data);
    }
}
