/*
 * Helpers the SDK tests share. The constructor resets the SDK's static fields by reflection and
 * records how long the server log is. `start` installs the recording delegate and configures the
 * SDK until it has its key. `requests` and `await` read only log lines after that mark. `idle` and
 * `until` drive Robolectric's main looper so that posted callbacks run.
 */
package com.tellalin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellalin.app.pokktsdk.util.HashUtil;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.session.SessionTracker;
import com.unity3d.ads.UnityAds;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the SDK as a fresh app process against the stand-in server, whose printed lines
 * (target/server/server.log) tell what it received.
 */
public final class TestSupport {

    /**
     * The server's request log, one request per line, resolved relative to the working directory.
     */
    private static final Path LOG = Paths.get("target/server/server.log");

    /**
     * The log's byte length when this object was made; `requests` decodes only the bytes after it,
     * so earlier tests' lines never match.
     */
    private long mark;

    /**
     * A new process: the SDK's static state is dropped, and only the server lines from now on count.
     */
    public TestSupport() throws Exception {
        // AdManager's constructor is private; a new instance replaces the singleton so that no
        // cached ads or state carry over.
        Constructor<AdManager> constructor = AdManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        set(AdManager.class, "instance", constructor.newInstance());
        set(SessionTracker.class, "sessionStarted", new AtomicBoolean(false));
        set(SessionTracker.class, "sessionHistory", null);
        set(SessionTracker.class, "currentSession", null);
        set(Logger.class, "shouldLog", null);
        set(Logger.class, "givenContext", null);
        AdManager.expiredOffers = null;
        // the Unity Ads stand-in keeps its process-wide state like the SDK it stands in for
        set(UnityAds.class, "initialized", false);
        // `Files.size` throws if the log does not exist, so the server must have created it first.
        mark = Files.size(LOG);
    }

    /** a field of a stand-in (static, given its class), as the SDK it stands in for keeps it */
    public static Object get(Object owner, String name) throws Exception {
        // Owner is either a Class, for a static field, or an instance. `getDeclaredField` searches
        // only that exact class, not its superclasses.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The app starts the SDK (every data app's key is its id and "-key") with the test's delegates.
     */
    public RecordingDelegate start(String appId, Activity activity) throws Exception {
        RecordingDelegate app = new RecordingDelegate().install();
        TellalinAds.setTellalinConfig(appId, "", activity);
        // Polls until the stored key equals the app id plus "-key", for example
        // "campaign-app-key", which shows that the SDK's start finished.
        until(() -> (appId + "-key").equals(TellalinStorage.getStore(activity).getKey()));
        return app;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The server lines since the mark that contain every fragment.
     */
    public List<String> requests(String... fragments) throws IOException {
        byte[] all = Files.readAllBytes(LOG);
        String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
        List<String> found = new ArrayList<>();
        // A line matches only if it holds every fragment; with no fragments every line matches.
        for (String line : text.split("\n")) {
            boolean match = true;
            for (String fragment : fragments) {
                match &= line.contains(fragment);
            }
            if (match) {
                found.add(line);
            }
        }
        return found;
    }

    /**
     * Whether a request line's token is the MD5 of its os_id, its timestamp and the key.
     */
    public static boolean signedWith(String line, String key) {
        // `replaceAll` over the whole line keeps only the captured value. If the parameter is
        // missing, the line comes back unchanged, so the hash covers the wrong input and the check
        // fails.
        String osId = line.replaceAll(".*[?&]os_id=([^&]*).*", "$1");
        String timestamp = line.replaceAll(".*[?&]timestamp=([^&]*).*", "$1");
        // The token must be followed by "&", so a token that is the line's last parameter does not
        // match.
        return line.contains("&token=" + HashUtil.md5(osId + timestamp + key) + "&");
    }

    /**
     * Waits, running the main looper, until the server received a request with every fragment.
     */
    public String await(String... fragments) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the main looper each round so that callbacks
        // which send requests get to run; it returns the first matching line.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            List<String> found = requests(fragments);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        // `fail` throws, so the null is never returned.
        fail("the server received no request with " + String.join(", ", fragments));
        return null;
    }

    /**
     * Runs the main looper until the condition holds.
     */
    public static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("condition not met in time");
    }
}
