/*
 * Wraps ironSource rewarded video and interstitial ads for native code. onCreate resolves the app
 * key, installs both listeners, then initialises and resumes the SDK. A show call records a native
 * handle in the shared action field on the UI thread. The close or show-failure callback clears it
 * and reports through onClosed or onError, so only one ad of either kind can be in progress.
 * Rewarded video availability is cached and forwarded to native code only while not paused, and
 * onResume replays it.
 */
package com.evrevel.ext;

import android.content.res.Resources;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.evrevel.Activity;

public class IronSource {
	/**
	 * Handle of the ad being shown, where 0 means none. The same field serves both ad types.
	 */
	static long action;
	static native void onError(long action, int error);
	static native void onClosed(long action);
	/**
	 * Volatile, so writes made by SDK callbacks and lifecycle calls are seen on other threads.
	 */
	static volatile boolean rewardedVideoAvailable = false;
	static volatile boolean isPaused = false;
	static void onCreate(String appKey) {
		Resources resources = Activity.instance.getResources();
		// A string resource named ironsource_app_key replaces the passed key, while getIdentifier
		// returns 0 when there is none, which keeps the argument.
		int ironSourceAppKeyRid = resources.getIdentifier("ironsource_app_key", "string", Activity.instance.getPackageName());
        if (ironSourceAppKeyRid != 0) {
            appKey = resources.getString(ironSourceAppKeyRid);
        }
		// listeners
		com.ironsource.mediationsdk.IronSource.setRewardedVideoListener(
			new RewardedVideoListener() {
				@Override
				public void onRewardedVideoAdOpened() {
				}
				@Override
				public void onRewardedVideoAdClosed() {
					// Cleared before the native call, so a show started in response does not hit
					// the pending-handle check.
					long currentAction = action;
					action = 0;
					onClosed(currentAction);
				}
				@Override
				public void onRewardedVideoAvailabilityChanged(boolean status) {
					rewardedVideoAvailable = status;
					// While paused the new status is only cached, and onResume forwards it.
					if (!isPaused) {
						setIsRewardedVideoReady(status);
					}
				}
				@Override
				public void onRewardedVideoAdStarted() {
				}
				@Override
				public void onRewardedVideoAdEnded() {
				}
				@Override
				public void onRewardedVideoAdRewarded(Placement placement) {
				}
				@Override
				public void onRewardedVideoAdShowFailed(IronSourceError error) {
					long currentAction = action;
					action = 0;
          			onError(currentAction, error.getErrorCode());
				}
				@Override
				public void onRewardedVideoAdClicked(Placement placement) {
				}
			}
		);
		com.ironsource.mediationsdk.IronSource.setInterstitialListener(
			new InterstitialListener() {
				@Override
				public void onInterstitialAdReady() {
				}
				@Override
				public void onInterstitialAdLoadFailed(IronSourceError error) {
				}
				@Override
				public void onInterstitialAdOpened() {
				}
				@Override
				public void onInterstitialAdClosed() {
					// Starts loading the next interstitial on close and also on show failure.
					com.ironsource.mediationsdk.IronSource.loadInterstitial();
					long currentAction = action;
					action = 0;
					onClosed(currentAction);
				}
				@Override
				public void onInterstitialAdShowSucceeded() {
				}
				@Override
				public void onInterstitialAdShowFailed(IronSourceError error) {
					com.ironsource.mediationsdk.IronSource.loadInterstitial();
					long currentAction = action;
					action = 0;
          			onError(currentAction, error.getErrorCode());
				}
				@Override
				public void onInterstitialAdClicked() {
				}
			}
		);
		com.ironsource.mediationsdk.IronSource.shouldTrackNetworkState(Activity.instance, true);
		// init
		com.ironsource.mediationsdk.IronSource.init(Activity.instance, appKey);
		// resume
		com.ironsource.mediationsdk.IronSource.onResume(Activity.instance);
	}
	static void onResume()
	{
		isPaused = false;
		// Replays an availability change that may have arrived while paused.
		setIsRewardedVideoReady(rewardedVideoAvailable);
		com.ironsource.mediationsdk.IronSource.onResume(Activity.instance);
	}
	static void onPause()
	{
		isPaused = true;
		com.ironsource.mediationsdk.IronSource.onPause(Activity.instance);
	}
	// user
	public static boolean setUserId(long userId)
	{
		String user_id = Long.toString(userId);
		// Returns the SDK's answer on whether the id was accepted.
		return com.ironsource.mediationsdk.IronSource.setDynamicUserId(user_id);
	}
	// reward video
	native static void setIsRewardedVideoReady(boolean status);
	static boolean isRewardedVideoAvailable()
	{
		return com.ironsource.mediationsdk.IronSource.isRewardedVideoAvailable();
	}
	static boolean isRewardedVideoPlacementCapped(String placementName)
	{
		return com.ironsource.mediationsdk.IronSource.isRewardedVideoPlacementCapped(placementName);
	}
	// interstitial
	static boolean isInterstitialReady() 
	{
        // When none is ready, asking also starts a load, so a false answer now may turn true on a
        // later call.
        boolean isReady = com.ironsource.mediationsdk.IronSource.isInterstitialReady();
		if (!isReady) {
			com.ironsource.mediationsdk.IronSource.loadInterstitial();
		}
		return isReady;
	}
	static boolean isInterstitialPlacementCapped(String placementName) 
	{
		return com.ironsource.mediationsdk.IronSource.isInterstitialPlacementCapped(placementName);
	}
	// show
	static void showRewardedVideo(final long inAction, final String placementName)
	{
  		Activity.instance.runOnUiThread(
    		new Runnable()
    		{
      			@Override public void run()
      			{
        			// Showing while another ad's handle is pending throws on the UI thread rather
        			// than losing the first handle.
        			if (action != 0) {
          				throw new IllegalArgumentException();
        			}
        			action = inAction;
        			com.ironsource.mediationsdk.IronSource.showRewardedVideo(placementName);
      			}
    		}
  		);
	}
	static void showInterstitial(final long inAction, final String placementName)
	{
  		Activity.instance.runOnUiThread(
    		new Runnable()
    		{
      			@Override public void run()
      			{
        			// Shares the action field with showRewardedVideo, so a pending rewarded video
        			// also blocks an interstitial.
        			if (action != 0) {
          				throw new IllegalArgumentException();
        			}
        			action = inAction;
        			com.ironsource.mediationsdk.IronSource.showInterstitial(placementName);
      			}
    		}
  		);
	}
}
