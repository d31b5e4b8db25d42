/*
 * Receives Firebase Cloud Messaging callbacks and hands them to Notifications: a new token goes to
 * setToken, and a message carrying the handled key is wrapped in an intent with the push action
 * and passed to runIntentInService.
 */
package com.evrevel;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.ClientInfo;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        // UnsatisfiedLinkError is swallowed, so when setToken's native link is missing the token
        // is dropped and the service does not crash.
        try
        {
            Notifications.setToken(token);
        }
        catch (UnsatisfiedLinkError ignored)
        {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        // Only messages carrying the "com.evrevel" data key are forwarded. All others are ignored.
        if (remoteMessage.getData().containsKey(Notifications.IUGO_HANDLED_NOTIFICATION))
        {
            Intent intent = new Intent(this, android.app.Activity.class);
            intent.setAction(ClientInfo.notification_push);
            intent.putExtra("remote_message", remoteMessage);
            Notifications.runIntentInService(getApplicationContext(), intent, Notifications.class.getName());
        }
    }
}
