package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrevel.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(Host.class)
public class LifecycleTest {
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls) {
            // isExtracted is matched as a prefix, so every name that starts with it is dropped.
            if (!call.name.equals("Loading.isLagging") && !call.name.startsWith("GLSurfaceView.isExtracted")) {
                names.add(call.name);
            }
        }
        return names;
    }

    /**
     * Takes x, y pairs, one per pointer, and gives the pointers ids 0, 1 and so on in that order;
     * an odd trailing value is lost when the length is halved.
     */
    static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void engineFollowsSurfaceActivityAndTouches() {
        ActivityController<Activity> controller = Host.start();
        GLSurfaceView gl = controller.get().glSurfaceView;
        // Cleared so that the list holds only the calls the surface steps below cause.
        Engine.calls.clear();
        gl.surfaceCreated(gl.getHolder());
        // Creating and then sizing the surface gives createSurface, with width and height as its
        // second and third arguments, then resume.
        gl.surfaceChanged(gl.getHolder(), 0, 1920, 1080);
        assertEquals(List.of("GLSurfaceView.createSurface", "GLSurfaceView.resume"), names());
        assertEquals(1920, Engine.last("GLSurfaceView.createSurface").args[1]);
        assertEquals(1080, Engine.last("GLSurfaceView.createSurface").args[2]);
        controller.get().onWindowFocusChanged(true);
        assertEquals(true, Engine.last("Activity.onFocusChanged").args[0]);
        assertNotNull(Engine.last("GLSurfaceView.becomeActive"));

        // With a content scale of 0.5, each coordinate is halved: 100, 200 becomes 50, 100 for
        // pointer 0.
        GLSurfaceView.setContentScale(0.5f);
        gl.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        assertArrayEquals(new Object[] { 0, 50f, 100f }, Engine.last("GLSurfaceView.beginTouch").args);
        // The pointer index in the action picks pointer 1, at 300, 400, which is reported as 150,
        // 200.
        gl.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 400));
        assertArrayEquals(new Object[] { 1, 150f, 200f }, Engine.last("GLSurfaceView.beginTouch").args);
        gl.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 210, 310, 410));
        // A move reports all pointers at once; the second argument holds their x values, 110 and
        // 310 halved.
        assertArrayEquals(new float[] { 55f, 155f }, (float[]) Engine.last("GLSurfaceView.moveTouches").args[1], 0f);
        gl.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, 310, 410));
        // Lifting pointer 1 at 310, 410 ends touch 1 at 155, 205; the final up ends touch 0 at 55,
        // 105.
        assertArrayEquals(new Object[] { 1, 155f, 205f }, Engine.last("GLSurfaceView.endTouch").args);
        gl.onTouchEvent(touch(MotionEvent.ACTION_UP, 110, 210));
        assertArrayEquals(new Object[] { 0, 55f, 105f }, Engine.last("GLSurfaceView.endTouch").args);
        gl.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 20));
        assertArrayEquals(new int[] { 0 }, (int[]) Engine.last("GLSurfaceView.cancelTouches").args[0]);

        // A background trim prunes nothing; running low prunes, passing true.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertNull(Engine.last("Activity.pruneMemory"));
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(true, Engine.last("Activity.pruneMemory").args[0]);

        // Each lifecycle step adds exactly one call: pause resigns, stop suspends and destroy
        // destroys.
        Engine.calls.clear();
        controller.pause();
        assertEquals(List.of("GLSurfaceView.resignActive"), names());
        controller.stop();
        assertEquals(List.of("GLSurfaceView.resignActive", "GLSurfaceView.suspend"), names());
        controller.destroy();
        assertEquals(List.of("GLSurfaceView.resignActive", "GLSurfaceView.suspend", "GLSurfaceView.destroy"), names());
    }

    @Test
    public void readyRemovesTheSplashThatSwallowsBack() {
        ActivityController<Activity> controller = Host.start();
        Activity activity = controller.get();
        GLSurfaceView gl = activity.glSurfaceView;
        gl.surfaceCreated(gl.getHolder());
        gl.surfaceChanged(gl.getHolder(), 0, 1920, 1080);
        // While the splash is up, back does not reach the engine.
        activity.onBackPressed();
        assertNull(Engine.last("GLSurfaceView.back"));

        GLSurfaceView.ready();
        // Advancing 500 ms lets the splash's removal finish; after that the surface has focus and
        // back reaches the engine.
        Host.advance(500);
        assertNull(activity.splashView);
        assertTrue(gl.hasFocus());
        activity.onBackPressed();
        assertNotNull(Engine.last("GLSurfaceView.back"));
        Host.stop(controller);
    }

    @Test
    public void splashVideoHoldsReadyUntilItEndsOrIsTouched() {
        // Every media source reports a 1000 ms video with no preparation delay, so the splash has
        // a video to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<Activity> controller = Host.start();
        Activity activity = controller.get();
        activity.onWindowFocusChanged(true);
        SplashView splash = activity.splashView;
        assertTrue(splash.mediaPlayer.isPlaying());
        GLSurfaceView.ready();
        // 500 ms falls within the 1000 ms video, so ready alone leaves the same splash in place.
        Host.advance(500);
        assertSame(splash, activity.splashView);
        splash.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        Host.advance(500);
        assertNull(activity.splashView);
        Host.stop(controller);
    }

    @Test
    public void overlaysFollowExtractionAndLag() {
        // The answers are set before start, so the first polls already see half of the bytes
        // extracted and a lagging loader.
        Engine.answers.put("GLSurfaceView.isExtracted", false);
        Engine.answers.put("GLSurfaceView.currentExtractedBytes", 50);
        Engine.answers.put("GLSurfaceView.totalExtractedBytes", 100);
        Engine.answers.put("Loading.isLagging", true);
        ActivityController<Activity> controller = Host.start();
        Activity activity = controller.get();
        Extracting extracting = activity.extractingView;
        Host.advance(100);
        // 50 of 100 bytes shows as 50% and as a bar value of 50.
        assertEquals("50%", extracting.progressAsPercentage.getText().toString());
        assertEquals(50, extracting.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());

        // Once extraction reports done and the lag clears, the next poll drops the extracting view
        // and hides the loader.
        Engine.answers.put("GLSurfaceView.isExtracted", true);
        Engine.answers.put("Loading.isLagging", false);
        Host.advance(100);
        assertNull(activity.extractingView);
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
        // The dropped view is detached from its parent only after a further 4000 ms.
        Host.advance(4000);
        assertNull(extracting.getParent());
        Engine.reset();
        Host.stop(controller);
    }
}
