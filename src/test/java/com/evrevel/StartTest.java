/*
 * This test starts the whole app through Host and waits for the billing service to bind. It then
 * prints every call the engine received and checks the main layout's five children in order, as
 * well as the startup steps that were reported.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.evrevel.client.R;
import com.evrevel.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** The app's start, as the README runs it: it prints what the engine stand-in received. */
@RunWith(Host.class)
public class StartTest {
    @Test
    public void appStartsAndJoinsItsParts() throws Exception {
        ActivityController<Activity> controller = Host.start();
        Activity activity = controller.get();
        Host.await(() -> Store.iabService != null);
        String previous = null;
        for (Engine.Call call : Engine.calls) {
            String line = call.toString();
            // Repeats of the same call print as dots. For example, the calls A, A, B print "engine
            // received A." followed by "engine received B" on a new line.
            System.out.print(line.equals(previous) ? "." : (previous == null ? "" : "\n") + "engine received " + line);
            previous = line;
        }
        System.out.println();

        // The children are checked by index, so adding or moving a view in the main layout shifts
        // every later assertion.
        assertTrue(activity.mainLayout.getChildAt(0) instanceof RelativeLayout);
        assertSame(activity.glSurfaceView, activity.mainLayout.getChildAt(1));
        assertSame(activity.splashView, activity.mainLayout.getChildAt(2));
        assertSame(activity.videoView.layout, activity.mainLayout.getChildAt(3));
        assertSame(activity.mainView, activity.mainLayout.getChildAt(4));
        // The refresh loop asked for the extraction, found it done and let its overlay go.
        assertNotNull(Engine.last("GLSurfaceView.isExtracted"));
        assertNull(activity.extractingView);
        assertSame(activity.loadingView, activity.mainView.findViewById(R.id.loadingView));
        // The engine must be started exactly once during startup.
        assertEquals(1, Engine.calls("GLSurfaceView.start").size());
        assertNotNull(Engine.last("Activity.onFocusChanged"));
        assertTrue(Store.isBound);
        assertNotNull(Store.iabService);
        // Host.stop tears the activity down so that the next test starts clean.
        Host.stop(controller);
    }
}
