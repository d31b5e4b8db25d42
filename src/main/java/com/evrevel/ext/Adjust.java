/*
 * Static wrapper over the Adjust SDK. onCreate builds the config and starts tracking, and onResume
 * and onPause forward lifecycle changes. The remaining methods tag sessions with a user id, track
 * plain or revenue events, and return the Adjust adid.
 */
package com.evrevel.ext;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.evrevel.Application;

import java.util.HashMap;
import java.util.Map;

public class Adjust
{
	static void onCreate(String appToken)
	{
		// A final build reports to production and any other build reports to the sandbox
		// environment.
		String environment =
			Application.isFinal
			? AdjustConfig.ENVIRONMENT_PRODUCTION
			: AdjustConfig.ENVIRONMENT_SANDBOX
			;
		AdjustConfig config = new AdjustConfig(Application.instance, appToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		config.setDelayStart(2.0);
		com.adjust.sdk.Adjust.onCreate(config);
		// Resumes straight after onCreate, so the first session starts without waiting for the
		// next lifecycle onResume.
		com.adjust.sdk.Adjust.onResume();
	}
	static void onResume()
	{
		com.adjust.sdk.Adjust.onResume();
	}
	static void onPause()
	{
		com.adjust.sdk.Adjust.onPause();
	}
	public static void setUserId(long userId)
	{
		String user_id = Long.toString(userId);
		// Added as a session callback parameter, so it travels with every later session and event
		// callback, not with a single event.
		com.adjust.sdk.Adjust.addSessionCallbackParameter("UserId", user_id);
	}
	public static void revenueEvent(String token, float revenue, String currency)
	{
		AdjustEvent event = new AdjustEvent(token);
		event.setRevenue(revenue, currency);
		com.adjust.sdk.Adjust.trackEvent(event);
	}
	public static void event(String token, HashMap<String, String> parameters)
	{
		AdjustEvent event = new AdjustEvent(token);
		// A null map tracks the event with no callback parameters.
		if (parameters != null)
		{
			for (Map.Entry<String, String> entry : parameters.entrySet())
			{
				event.addCallbackParameter(entry.getKey(), entry.getValue());
			}
		}
		com.adjust.sdk.Adjust.trackEvent(event);
	}
	public static String getAdid()
	{
		return com.adjust.sdk.Adjust.getAdid();
	}
}
