/*
 * Exercises TellalinAds' own jobs through TestSupport: storing the keys from init, sending
 * sessions, user details, purchase and install tracking, the debug log, and session file recovery.
 * Most tests call start more than once on the same activity. Each start makes a new TestSupport,
 * so its awaits and requests only see the traffic of that run, and session reports from a run show
 * up at the next start. Waits are done with await and until, and a short sleep followed by idle is
 * used wherever the test must show that a request was not sent.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.models.InAppPurchaseDetail;
import com.tellalin.sdk.models.TellalinUserDetails;
import com.tellalin.sdk.session.SessionHistory;
import com.tellalin.sdk.session.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The base jobs of TellalinAds, run against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseJobsTest {

    @Test
    public void initStoresTheServerKeysAndSendsEarlierSessionsOnce() throws Exception {
        Activity activity = TestSupport.activity();
        new TestSupport().start("demo-app", activity);
        TellalinStorage store = TellalinStorage.getStore(activity);
        // The three keys come from the init answer and are stored under this app id.
        assertEquals("demo-app-key", store.getKey());
        assertEquals("demo-app-access", store.getAccessKey());
        assertEquals("demo-app-security", store.getSecurityKey());
        // The caching timeout and the notification pull frequency are also read from the init
        // answer and kept in the store.
        assertEquals(10, store.getCachingTimeout());
        assertEquals(30, store.getNotificationPullFrequency());

        // the next start sends the first session, and the one after that sends the second but no longer the first
        TestSupport server = new TestSupport();
        server.start("demo-app", activity);
        // The body is URL-decoded so that the session id can be pulled out of the JSON text with a
        // regex.
        String sent = java.net.URLDecoder.decode(server.await("POST vdo.tellalin.com/api/sessionTracker/track", "key=demo-app-key"), "UTF-8");
        server.await("POST vdo.tellalin.com/api/NetworkEventTracker", "network_event_count=");
        // The pattern spans the whole string, so only the captured s_id value remains. If no s_id
        // is present, the string is returned unchanged.
        String sessionId = sent.replaceAll(".*\"s_id\":\"([^\"]+)\".*", "$1");
        // This is the id of the session this start opened, which the next start is expected to
        // report.
        String secondId = SessionTracker.getCurrentSessionId().toString();
        // The sleep and idle let pending background sends finish before the next start. Without
        // them, a late request could be counted by the wrong server.
        Thread.sleep(300);
        TestSupport.idle();
        server = new TestSupport();
        server.start("demo-app", activity);
        server.await("/api/sessionTracker/track", secondId);
        // No request of this third run contains the first session's id, so that session was sent
        // only once.
        assertTrue(server.requests(sessionId).isEmpty());
    }

    @Test
    public void userDetailsGoWithTheClientParameters() throws Exception {
        Activity activity = TestSupport.activity();
        TestSupport server = new TestSupport();
        TellalinUserDetails user = new TellalinUserDetails();
        user.setName("Ada");
        user.setAge("36");
        user.setEmailAddress("ada@example.com");
        TellalinAds.setUserDetails(user);
        TellalinAds.setTellalinConfig("demo-app", "player@example.com", activity);
        // The init carries the name and age set on the details before configuration.
        String init = server.await("/api/sdk/init", "&name=Ada", "&age=36");
        // the init carries one email, the app's
        assertEquals(init, 1, init.split("email=").length - 1);
        // The app's address is sent URL-encoded, with @ written as %40.
        assertTrue(init.contains("email=player%40example.com"));

        // the profile is kept: a later run's details are completed from it
        TestSupport server2 = new TestSupport();
        TellalinUserDetails later = new TellalinUserDetails();
        later.setSex("f");
        TellalinAds.setUserDetails(later);
        TellalinAds.setTellalinConfig("demo-app", "", activity);
        // The later details set only the sex, yet the init still carries the earlier name, which
        // is completed from the stored profile.
        server2.await("/api/sdk/init", "&name=Ada", "&sex=f");

        // the shared details are one object
        TellalinUserDetails.getInstance().setName("Grace");
        // The instance returned by getInstance keeps the name set through an earlier call.
        assertEquals("Grace", TellalinUserDetails.getInstance().getName());
    }

    @Test
    public void purchasesAddRevenueAndAreReported() throws Exception {
        Activity activity = TestSupport.activity();
        TestSupport server = new TestSupport();
        server.start("demo-app", activity);
        InAppPurchaseDetail purchase = new InAppPurchaseDetail();
        purchase.setProductId("gems-100");
        purchase.setPrice(4.99f);
        purchase.setCurrency("EUR");
        TellalinAds.Analytics.trackIAP(purchase);
        // The same purchase is tracked twice. Both count toward revenue, while the await only
        // needs one matching report.
        TellalinAds.Analytics.trackIAP(purchase);
        server.await("POST vdo.tellalin.com/api/iapTracker/track", "product_id=gems-100", "price=4.99", "currency=EUR");

        // the revenue of both purchases is sent with the session at the next start
        server = new TestSupport();
        server.start("demo-app", activity);
        // The session report at the next start carries the encoded s_pe field with the summed
        // price of both purchases.
        server.await("/api/sessionTracker/track", "%22s_pe%22%3A9.979");
    }

    @Test
    public void theInstallIsReportedOnce() throws Exception {
        Activity activity = TestSupport.activity();
        TestSupport server = new TestSupport();
        server.start("demo-app", activity);
        TellalinAds.Analytics.notifyAppInstall();
        server.await("GET vdo.tellalin.com/api/installTracker/track", "key=demo-app-key", "appId=demo-app");
        // The test waits for the stored flag, so the second call sees that the install was already
        // reported.
        TestSupport.until(() -> TellalinStorage.getStore(activity).isInstallNotified());
        TellalinAds.Analytics.notifyAppInstall();
        Thread.sleep(300);
        TestSupport.idle();
        // After the sleep and idle, only one install request exists, so the second call sent
        // nothing.
        assertEquals(1, server.requests("/api/installTracker/track").size());
    }

    @Test
    public void debuggingWritesTheLogOnlyWhileOnAndExportsIt() throws Exception {
        Activity activity = TestSupport.activity();
        new TestSupport();
        File log = new File(activity.getFilesDir(), "tellalin_log.txt");
        TellalinAds.Debugging.showLog("before debugging");
        assertFalse(TellalinAds.Debugging.isEnabled());
        // Logging before debugging is switched on writes no file.
        assertFalse(log.exists());

        // switched on before the SDK is configured, it logs at once
        TellalinAds.Debugging.shouldDebug(activity, true);
        TellalinAds.Debugging.showLog("level 3 reached");
        TestSupport server = new TestSupport();
        server.start("demo-app", activity);
        assertTrue("kept across a restart", TellalinAds.Debugging.isEnabled());
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("level 3 reached"));
        // The message written before debugging was on never reaches the file.
        assertFalse(text.contains("before debugging"));

        TellalinAds.Debugging.exportLog(activity);
        // exportLog starts a chooser. The intent it wraps is the send intent, and its text carries
        // the log content.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("level 3 reached"));

        TellalinAds.Debugging.exportLogToCloud(activity);
        // The upload must carry the app id and the log text, with spaces encoded as plus signs.
        server.await("POST vdo.tellalin.com/api/logs/upload", "appId=demo-app", "level+3+reached");

        TellalinAds.Debugging.shouldDebug(activity, false);
        TellalinAds.Debugging.showLog("after debugging");
        // After debugging is switched off, new messages are no longer appended to the existing
        // file.
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("after debugging"));
    }

    @Test
    public void aRefusedSessionIsKeptAndSentAgain() throws Exception {
        Activity activity = TestSupport.activity();
        new TestSupport().start("refusing-app", activity);
        // This is the id of the session opened at the first start, whose report the server for
        // this app refuses.
        String refused = SessionTracker.getCurrentSessionId().toString();
        // The refused session must appear at both later starts, so a refusal never drops it from
        // what is sent.
        for (int start = 1; start <= 2; start++) {
            TestSupport server = new TestSupport();
            server.start("refusing-app", activity);
            server.await("/api/sessionTracker/track", refused);
        }
    }

    @Test
    public void aCorruptSessionFileIsReplaced() throws Exception {
        Activity activity = TestSupport.activity();
        File saved = new File(activity.getFilesDir(), "savedTellalinSession");
        // The file holds bytes that do not form a serialized object, so reading them as a session
        // history would fail.
        Files.write(saved.toPath(), "not a session".getBytes());
        new TestSupport().start("demo-app", activity);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(saved))) {
            // After start, the file reads back as a SessionHistory with exactly one session, which
            // shows the corrupt content was replaced and not kept alongside.
            assertEquals(1, ((SessionHistory) in.readObject()).getSessions().size());
        }
    }
}
