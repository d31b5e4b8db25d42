/*
 * Handles alarm broadcasts by passing the intent to Notifications.runIntentInService, then reports
 * RESULT_OK as the broadcast result.
 */
package com.evrevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
      Notifications.runIntentInService(context, intent, Notifications.class.getName());
      setResult(Activity.RESULT_OK, null, null);
  }
}
