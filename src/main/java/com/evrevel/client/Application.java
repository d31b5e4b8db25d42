/*
 * Keeps a process-wide bit set of platform features: onCreate switches on the Immersive and
 * Shortcuts bits, then starts the base application and activates Facebook app event logging, and
 * any code can test a bit through the static isFeatureEnabled.
 */
package com.evrevel.client;

import com.facebook.appevents.AppEventsLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Application extends android.app.Application {
	@Retention(RetentionPolicy.SOURCE)
	public @interface Feature {
		static int Immersive = 1;
		static int Shortcuts = 1 << 1;
	}
	static private int platformFeatures;
	protected void setPlatformFeatures(@Feature int feature) {
		// Bits are only ever added with OR, never cleared, so setting the same feature twice
		// changes nothing.
		platformFeatures |= feature;
	}
	/**
	 * Tests with AND, so a mask of several bits is true if any one is set; e.g.
	 * Immersive|Shortcuts (3) is true when only Shortcuts (2) is on.
	 */
	static public boolean isFeatureEnabled(@Feature int feature) {
		return (feature & platformFeatures) != 0;
	}
	@Override public void onCreate() {
	    // Set before super.onCreate(), so the flags are already on for everything that starts
	    // afterwards.
	    setPlatformFeatures(Feature.Immersive);
	    setPlatformFeatures(Feature.Shortcuts);
		super.onCreate();
		AppEventsLogger.activateApp(this);
	}
}
