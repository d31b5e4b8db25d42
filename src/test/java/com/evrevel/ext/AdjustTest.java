/*
 * This test starts the app, initialises the Adjust wrapper with an app token, and calls each
 * wrapper method. It confirms each call by waiting for the SDK's own log lines under the tag
 * "Adjust". The checks poll because those lines may be written after the call returns, and each
 * wait follows the calls it checks.
 */
package com.evrevel.ext;

import static org.junit.Assert.assertNull;

import com.evrevel.Activity;
import com.evrevel.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(Host.class)
public class AdjustTest {
    /** Waits until the SDK has logged a line holding this text. */
    static void logged(String text) throws InterruptedException {
        // This returns as soon as any logged message for the tag contains the text; it does not
        // look for an exact line.
        Host.await(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.msg.contains(text)));
    }

    @Test
    public void trackingReachesTheSdk() throws Exception {
        ActivityController<Activity> controller = Host.start();
        Adjust.onCreate("abcdefghijkl");
        // The wrapper starts the SDK in sandbox mode, which the first log line confirms.
        logged("running in Sandbox mode");
        logged("Subsession start");
        // The user id becomes the session callback parameter UserId, written as a decimal number.
        Adjust.setUserId(42L);
        logged("Wrote Session Callback parameters: {UserId=42}");
        // The revenue and currency reach the SDK as an event, logged as 1.99000 EUR with the
        // token.
        Adjust.revenueEvent("abc123", 1.99f, "EUR");
        logged("event(1.99000 EUR, 'abc123')");
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("level", "3");
        Adjust.event("def456", parameters);
        // A null parameter map is accepted and still tracks the event.
        Adjust.event("ghi789", null);
        logged("event'def456'");
        logged("event'ghi789'");
        Adjust.onPause();
        logged("Subsession end");
        // Resuming straight after a pause starts no new subsession, because the gap is too short.
        Adjust.onResume();
        logged("Time span since last activity too short for a new subsession");
        assertNull(Adjust.getAdid());
        Host.stop(controller);
    }
}
