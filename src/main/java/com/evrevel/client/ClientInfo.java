/*
 * String constants for the notification and push-notification names and the scheme prefix for
 * notification actions.
 */
package com.evrevel.client;

public final class ClientInfo
{
	static public String notification = "com.evrevel.popcorn.NOTIFICATION";
	static public String notification_push = "com.evrevel.popcorn.PUSH_NOTIFICATION";
	static public String notification_action_scheme = "popcorn://";
}
