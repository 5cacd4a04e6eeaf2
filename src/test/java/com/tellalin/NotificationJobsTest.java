/*
 * Tests NotificationService's pull, schedule and click actions. Each action is run synchronously
 * through Robolectric's intent service controller. A pull fetches notifications from the server,
 * stores them in tbl_notification, downloads their images and sets an alarm for each one. A
 * scheduled notification is posted, reported and rescheduled, and the hourly and daily counters in
 * TellalinStorage limit how many are shown. A click opens the app's launcher activity and is
 * reported. The pull alarm itself is set up by the SDK start in start().
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.tellalin.app.pokktsdk.util.AdDatabaseHelper;
import com.tellalin.app.pokktsdk.util.DatabaseHelper;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.notification.NotificationData;
import com.tellalin.sdk.notification.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * NotificationService's three actions, as the alarms and the notification start it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private Context context;
    private TestSupport server;

    @Before
    public void start() throws Exception {
        server = new TestSupport();
        server.start("demo-app", TestSupport.activity());
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The extra is added only when a name is given. handleIntent runs the action on the calling
     * thread, so the work the action does itself is finished on return.
     */
    private static void run(String action, String extra, java.io.Serializable value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationService.class).setAction(action);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
    }

    /** the rows of tbl_notification: id → header and image path */
    private Map<String, String[]> rows() {
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        Map<String, String[]> rows = new HashMap<>();
        try (Cursor cursor = database.query("tbl_notification", 2, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Column 0 is the notification id, column 2 the header and column 5 the local
                // image path. The path is an empty string when there is no image.
                rows.put(cursor.getString(0), new String[]{cursor.getString(2), cursor.getString(5)});
            }
        }
        database.close();
        return rows;
    }

    /**
     * Returns the first alarm whose saved intent has the action and, when notificationId is not
     * null, that NOTIFICATION_ID extra. It returns null if there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action, String notificationId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && (notificationId == null || notificationId.equals(intent.getStringExtra("NOTIFICATION_ID")))) {
                return alarm;
            }
        }
        return null;
    }

    private void pull() throws Exception {
        run("com.app.pokktsdk.PULL_NOTIFICATION", null, null);
        // The pull is complete once all three rows exist and both 101 and 103 have an image path,
        // which means their downloads have been saved.
        TestSupport.until(() -> rows().size() == 3 && !rows().get("101")[1].isEmpty() && !rows().get("103")[1].isEmpty());
    }

    @Test
    public void thePullSavesDownloadsAndSchedulesTheNotifications() throws Exception {
        ShadowAlarmManager.ScheduledAlarm pullAlarm = alarm("com.app.pokktsdk.PULL_NOTIFICATION", null);
        // The pull repeats every 30 minutes, and its first trigger time is not later than now.
        assertEquals(30 * 60000L, pullAlarm.interval);
        assertTrue("the first pull is at the start", pullAlarm.triggerAtTime <= System.currentTimeMillis());

        pull();
        server.await("GET acme.example/api/notification/getNotifications", "token=", "appId=demo-app");
        assertTrue(new File(rows().get("101")[1]).length() > 0);
        // Notification 102 has no image, so its path stays empty instead of null.
        assertEquals("", rows().get("102")[1]);
        // The repeat interval follows each notification's frequency: daily for 101 and weekly for
        // 102. The monthly 103 has no fixed interval and is checked by its trigger date instead.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "101").interval);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "102").interval);
        Calendar monthly = Calendar.getInstance();
        monthly.setTimeInMillis(alarm("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "103").triggerAtTime);
        assertEquals(1, monthly.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, monthly.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void aScheduledNotificationIsPostedAndReported() throws Exception {
        pull();
        run("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "NOTIFICATION_ID", "101");
        // The notification is posted with the numeric value of its id as the notification id.
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Daily chest", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily chest is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        // Event 1 marks a shown notification, and track_id carries the stored uuid.
        server.await("/api/NotificationEventsTracker/track", "notification_id=101", "track_id=8c1e-101", "event=1");

        // a monthly one shown today is due next on this day of the month at its hour: this month's if still
        // ahead, else next month's (the last day of a shorter month)
        Calendar expected = Calendar.getInstance();
        run("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "NOTIFICATION_ID", "103");
        Calendar now = (Calendar) expected.clone();
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (!expected.after(now)) {
            expected.add(Calendar.MONTH, 1);
        }
        assertEquals(expected.getTimeInMillis(), alarm("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "103").triggerAtTime);
    }

    @Test
    public void aClickedNotificationOpensTheAppAndIsReported() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = context.getPackageName();
        launcher.activityInfo.name = "com.example.game.MainActivity";
        // Registering a launcher activity for the package lets the service resolve the launch
        // intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launch, launcher);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, new String[]{context.getPackageName()});
        // The process is marked as cached, so the app counts as not running in the foreground when
        // the click arrives.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));

        NotificationData shown = new NotificationData();
        shown.setNotificationId("101");
        shown.setUuid("8c1e-101");
        shown.setTimestamp("1765800000");
        run("com.app.pokktsdk.CLICKED_NOTIFICATION", "NOTIFICATION", shown);
        assertEquals("com.example.game.MainActivity", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Event 2 marks a click.
        server.await("/api/NotificationEventsTracker/track", "notification_id=101", "event=2");
    }

    @Test
    public void newerUpdatesReplaceRowsAndUnlistedOnesAreRemoved() throws Exception {
        NotificationData older = new NotificationData();
        older.setNotificationId("101");
        older.setHeader("Old chest");
        // Row 101's update time of 1 is below the one the server sends, so the pull replaces its
        // header. Row 102's stored time is not below, so it keeps "Stored weekend". Row 199 is not
        // in the server's list, so it is deleted.
        older.setUpdateTime("1");
        NotificationData current = new NotificationData();
        current.setNotificationId("102");
        current.setHeader("Stored weekend");
        current.setUpdateTime("1765800000");
        NotificationData gone = new NotificationData();
        gone.setNotificationId("199");
        gone.setUpdateTime("1");
        for (NotificationData row : new NotificationData[]{older, current, gone}) {
            AdDatabaseHelper.saveNotification(context, row);
        }
        pull();
        assertEquals("Daily chest", rows().get("101")[0]);
        assertEquals("Stored weekend", rows().get("102")[0]);
        assertNull(rows().get("199"));
        assertNull("an unchanged notification is not scheduled again", alarm("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "102"));
    }

    @Test
    public void theHourlyAndDailyLimitsHold() throws Exception {
        pull();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < 7; i++) {
            run("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "NOTIFICATION_ID", "102");
        }
        // six in one hour; a new hour during the run starts its count again and lets the seventh through
        int shown = hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) ? 6 : 7;
        server.await("/api/NotificationEventsTracker/track", "notification_id=102");
        // After the first report arrives, the sleep and idle let later reports land before they
        // are counted.
        Thread.sleep(500);
        TestSupport.idle();
        assertEquals(shown, server.requests("/api/NotificationEventsTracker/track", "notification_id=102").size());

        // in a new hour, the 62nd of the day is not shown
        TellalinStorage store = TellalinStorage.getStore(context);
        // An hour of -1 never matches the current hour, so the hourly count starts again. The day
        // is set to today with 61 already shown, which makes the next one the 62nd of the day.
        store.setLastNotificationHour(-1);
        store.setLastNotificationDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        store.setDayNotificationCount(61);
        run("com.app.pokktsdk.SCHEDULE_NOTIFICATION", "NOTIFICATION_ID", "101");
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101));
    }
}
