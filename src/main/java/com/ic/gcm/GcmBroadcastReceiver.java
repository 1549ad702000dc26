package com.ic.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ic.util.Constants;

/**
 * This {@code WakefulBroadcastReceiver} passes the GCM message to {@code GCMIntentService}
 * while holding a partial wake lock, or re-broadcasts it to the running activity
 * when the main or incoming image activity is started.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // With neither activity started, the service posts a notification. Otherwise the running
    // activity gets the push and shows it itself, with no wake lock held.
    if (!Constants.IS_MAIN_ACTIVITY_STARTED && !Constants.IS_INCOMING_IMAGE_ACTIVITY_STARTED) {
      ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
      // Start the service, keeping the device awake while it is launching.
      startWakefulService(context, (intent.setComponent(comp)));
      setResultCode(Activity.RESULT_OK);
    } else {
      broadcast(context, intent, Constants.PUSH_RECEIVED);
    }
  }

  private void broadcast(Context context, Intent intent, String action) {
    Intent broadcastIntent = new Intent();
    Bundle extras = intent.getExtras();
    broadcastIntent.putExtras(extras);
    broadcastIntent.setAction(action);
    // Limited to this package so that only the app's own receivers get the extras.
    broadcastIntent.setPackage(context.getPackageName());
    context.sendBroadcast(broadcastIntent);
  }
}
