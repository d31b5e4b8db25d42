/*
 * This test drives the IronSource wrapper against the mediation SDK class, whose hooks
 * (giveRewardedVideo, giveInterstitial, closeAd and capPlacement) raise the events an ad network
 * would. It checks the errors on show, the availability reports to the engine, how pause and
 * resume change those reports, interstitial readiness, placement capping and the user id. Many
 * steps depend on the state left by the one before, so their order matters.
 */
package com.evrevel.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevel.Activity;
import com.evrevel.Host;
import com.evrevel.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(Host.class)
public class IronSourceTest {
    static Object[] last(String name) {
        // This is shorthand for the arguments of the newest call of that name. It throws if no
        // such call arrived.
        return Engine.last(name).args;
    }

    @Test
    public void adsShowCloseFailAndReportAvailability() {
        ActivityController<Activity> controller = Host.start();
        IronSource.onCreate("app-key");
        assertEquals("app-key", com.ironsource.mediationsdk.IronSource.appKey);

        IronSource.showRewardedVideo(1L, "main");
        // Showing with no video available reports an error carrying the id and ERROR_NO_AD,
        // instead of showing.
        assertArrayEquals(new Object[] { 1L, com.ironsource.mediationsdk.IronSource.ERROR_NO_AD }, last("IronSource.onError"));
        com.ironsource.mediationsdk.IronSource.giveRewardedVideo();
        assertArrayEquals(new Object[] { true }, last("IronSource.setIsRewardedVideoReady"));
        assertTrue(IronSource.isRewardedVideoAvailable());
        IronSource.showRewardedVideo(2L, "main");
        // Starting a video reports it as no longer ready. Closing it reports onClosed with the id
        // of the show.
        assertArrayEquals(new Object[] { false }, last("IronSource.setIsRewardedVideoReady"));
        com.ironsource.mediationsdk.IronSource.closeAd();
        assertArrayEquals(new Object[] { 2L }, last("IronSource.onClosed"));

        IronSource.onPause();
        // While paused, a new video is reported as not ready. Resuming then reports its real
        // availability, true.
        com.ironsource.mediationsdk.IronSource.giveRewardedVideo();
        assertArrayEquals(new Object[] { false }, last("IronSource.setIsRewardedVideoReady"));
        IronSource.onResume();
        assertArrayEquals(new Object[] { true }, last("IronSource.setIsRewardedVideoReady"));

        assertFalse(IronSource.isInterstitialReady());
        com.ironsource.mediationsdk.IronSource.giveInterstitial();
        com.ironsource.mediationsdk.IronSource.giveInterstitial();
        // The same query answers false and then true, so the expected values here depend on the
        // exact order of these calls.
        assertFalse(IronSource.isInterstitialReady());
        assertTrue(IronSource.isInterstitialReady());
        IronSource.showInterstitial(3L, "main");
        com.ironsource.mediationsdk.IronSource.closeAd();
        assertArrayEquals(new Object[] { 3L }, last("IronSource.onClosed"));
        // The next one was loaded as the last closed.
        assertTrue(IronSource.isInterstitialReady());

        // Capping a placement applies to both rewarded videos and interstitials, and only for that
        // placement name.
        com.ironsource.mediationsdk.IronSource.capPlacement("capped");
        assertTrue(IronSource.isRewardedVideoPlacementCapped("capped"));
        assertTrue(IronSource.isInterstitialPlacementCapped("capped"));
        assertFalse(IronSource.isInterstitialPlacementCapped("main"));
        // Showing on a capped placement reports ERROR_CAPPED with the id instead of showing.
        IronSource.showInterstitial(4L, "capped");
        assertArrayEquals(new Object[] { 4L, com.ironsource.mediationsdk.IronSource.ERROR_CAPPED }, last("IronSource.onError"));
        // The numeric user id is passed to the SDK as its decimal string, so 42 becomes "42".
        assertTrue(IronSource.setUserId(42L));
        assertEquals("42", com.ironsource.mediationsdk.IronSource.userId);
        Host.stop(controller);
    }
}
