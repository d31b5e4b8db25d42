package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the IronSource ad network's SDK (not served by any registry here): the members that
 * ext/IronSource calls. It has no ad to show unless a test's own call gives it one; a shown ad
 * stays open until closeAd, and every step is reported through the listeners.
 */
public class IronSource {
    public static final int ERROR_NO_AD = 1;
    public static final int ERROR_CAPPED = 2;

    static RewardedVideoListener rewardedVideoListener;
    static InterstitialListener interstitialListener;
    public static String appKey;
    public static String userId;
    static int rewardedVideos = 0;
    static int interstitials = 0;
    static boolean interstitialReady = false;
    static final Set<String> cappedPlacements = new HashSet<>();
    /** The placement of the rewarded video on screen, or null. */
    static String showingRewardedVideo;
    static boolean showingInterstitial = false;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void init(Activity activity, String key) {
        appKey = key;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /** An empty id is refused. */
    public static boolean setDynamicUserId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        userId = id;
        return true;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideos > 0;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return cappedPlacements.contains(placementName);
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return cappedPlacements.contains(placementName);
    }

    public static void loadInterstitial() {
        if (interstitialReady) {
            return;
        }
        if (interstitials > 0) {
            interstitialReady = true;
            interstitialListener.onInterstitialAdReady();
        } else {
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NO_AD, "No ad to load"));
        }
    }

    public static void showRewardedVideo(String placementName) {
        if (cappedPlacements.contains(placementName)) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_CAPPED, "Placement capped"));
        } else if (rewardedVideos == 0) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_AD, "No ad to show"));
        } else {
            showingRewardedVideo = placementName;
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdStarted();
            if (--rewardedVideos == 0) {
                rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
            }
        }
    }

    public static void showInterstitial(String placementName) {
        if (cappedPlacements.contains(placementName)) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(ERROR_CAPPED, "Placement capped"));
        } else if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_AD, "No ad to show"));
        } else {
            interstitialReady = false;
            interstitials--;
            showingInterstitial = true;
            interstitialListener.onInterstitialAdOpened();
            interstitialListener.onInterstitialAdShowSucceeded();
        }
    }

    /** A test's own call: the network has one more rewarded video to show. */
    public static void giveRewardedVideo() {
        if (++rewardedVideos == 1) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
        }
    }

    /** A test's own call: the network has one more interstitial to load. */
    public static void giveInterstitial() {
        interstitials++;
    }

    /** A test's own call: the placement has reached its cap. */
    public static void capPlacement(String placementName) {
        cappedPlacements.add(placementName);
    }

    /** A test's own call, standing for the user closing the ad on screen. */
    public static void closeAd() {
        if (showingRewardedVideo != null) {
            Placement placement = new Placement(showingRewardedVideo);
            showingRewardedVideo = null;
            rewardedVideoListener.onRewardedVideoAdEnded();
            rewardedVideoListener.onRewardedVideoAdRewarded(placement);
            rewardedVideoListener.onRewardedVideoAdClosed();
        } else if (showingInterstitial) {
            showingInterstitial = false;
            interstitialListener.onInterstitialAdClosed();
        }
    }
}
