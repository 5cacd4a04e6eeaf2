/*
 * Drives the sample activity through start-up and one Play press inside a JVM test. The first loop
 * idles the main looper in 10 ms steps, up to 500 times or about five seconds, until the store has
 * a key. The second loop runs 300 more steps, about three seconds, so that callbacks posted from
 * background work can run and print.
 */
package com.tellalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellalin.app.pokktsdk.util.TellalinStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server (see README): waits for the
 * SDK to start, presses Play and runs the main looper for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // If no key appears, the loop just ends and Play is pressed anyway; nothing is asserted.
        for (int i = 0; i < 500 && TellalinStorage.getStore(activity).getKey() == null; i++) {
            // idle runs main-thread work already posted; the sleep gives background threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        activity.play.performClick();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
