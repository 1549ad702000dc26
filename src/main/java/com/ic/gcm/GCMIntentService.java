package com.ic.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;

/**
 * This {@code IntentService} does the actual handling of the GCM message
 * started by {@code GcmBroadcastReceiver} and shows a notification for it.
 */
public class GCMIntentService extends IntentService {

  private NotificationManager notificationManager;

  public GCMIntentService() {
    // The name only labels the worker thread.
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
       String extrasString = extras.toString();
    /*
     * Filter messages based on message type. Since it is likely that GCM will be extended in the future
     * with new message types, just ignore any message types you're not interested in, or that you don't recognize.
     */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        L.d("GCM Send error: " + extrasString);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        L.d("GCM Deleted messages on server: " + extrasString);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // Only regular messages post a notification. Send errors and deletions are just logged.
        sendNotification(extras);
        L.d("GCM Received: " + extrasString);
      }
    }
    // Releases the wake lock that GcmBroadcastReceiver took when it started this service.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  private void sendNotification(Bundle extras) {
    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    int pushNotificationId = Preferences.getCurrentNotificationId();
    String stringType = extras.getString(Constants.PUSH_BODY_TYPE);
    int type;
    // A non-numeric type drops the notification before anything is built (getIntentByPushType
    // parses it too).
    try {
      type = Integer.parseInt(stringType);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return;
    }
    Intent intent = getIntentByPushType(stringType, extras.getString(Constants.PUSH_BODY_ID));
    intent.putExtra(Constants.PUSH_NOTIFICATION_ID,pushNotificationId);
    // Each notification's request code keeps it from sharing an existing PendingIntent and its
    // stale extras. FLAG_ONE_SHOT lets the tap fire only once.
    PendingIntent contentIntent = PendingIntent.getActivity(this, Preferences.getCurrentNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT);
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(extras.getString(Constants.PUSH_BODY_MESSAGE));

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
      .setSmallIcon(getNotificationIcon())
      .setColor(getResources().getColor(android.R.color.black))
      .setAutoCancel(true)
      .setContentText(extras.getString(Constants.PUSH_BODY_MESSAGE))
      .setStyle(style);
    mBuilder.setContentIntent(contentIntent);
    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    mBuilder.setSound(alarmSound);
    // The pattern is a delay followed by on/off pairs in ms: wait 1 s, vibrate 1 s, pause 1 s,
    // vibrate 1 s.
    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000});
    int video;
    try {
      // A missing video flag counts as 0 (photo). A non-numeric one drops the notification.
      video = Integer.parseInt(extras.getString(Constants.PUSH_VIDEO, "0"));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return;
    }
    // Types outside 0 to 4 still post the notification, but with no title.
    switch (type) {
      case Constants.PUSH_TYPE_REQUEST_RECEIVED:
        mBuilder.setContentTitle(getString(R.string.notification_new_request));
        break;
      case Constants.PUSH_TYPE_MESSAGE_RECEIVED:
        mBuilder.setContentTitle(getString(R.string.notification_message));
        break;
      case Constants.PUSH_TYPE_INVITATION_RECEIVED:
        mBuilder.setContentTitle(getString(R.string.notification_friend_request));
        break;
      case Constants.PUSH_TYPE_MEDIA_RECEIVED:
        if (video == Constants.PHOTO) {
          mBuilder.setContentTitle(getString(R.string.notification_shared_photo));
        } else {
          mBuilder.setContentTitle(getString(R.string.notification_shared_video));
        }
        break;
      case Constants.PUSH_TYPE_RESPOND_RECEIVED:
        if (video == Constants.PHOTO) {
          mBuilder.setContentTitle(getString(R.string.notification_photo_response_received));
        } else {
          mBuilder.setContentTitle(getString(R.string.notification_video_response_received));
        }
        break;
    }
    // Reusing an id replaces the notification already shown under it.
    notificationManager.notify(pushNotificationId, mBuilder.build());
  }

  private int getNotificationIcon() {
    // From Lollipop the small icon is drawn from its alpha channel only, so the silhouette
    // drawable is used there.
    boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    return useWhiteIcon ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher_bw;
  }

  private Intent getIntentByPushType(String stringPushType, String pushId) {
    Intent result = new Intent();
    int pushType = 0;
    // A missing type counts as 0 and opens MainActivity, as does a type outside 0 to 4.
    if (stringPushType != null) {
      pushType = Integer.parseInt(stringPushType);
    }
    switch (pushType) {
      case Constants.PUSH_TYPE_REQUEST_RECEIVED:
      case Constants.PUSH_TYPE_MESSAGE_RECEIVED:
      case Constants.PUSH_TYPE_INVITATION_RECEIVED:
      case Constants.PUSH_TYPE_MEDIA_RECEIVED:
      default:
        result.setClass(this, MainActivity.class);
        break;
      case Constants.PUSH_TYPE_RESPOND_RECEIVED:
        result.setClass(this, ResponseActivity.class);
        break;
    }
    // The raw type string is passed on, not the parsed number.
    result.putExtra(Constants.EXTRA_PUSH_TYPE, stringPushType);
    result.putExtra(Constants.EXTRA_PUSH_ID, pushId);
    result.putExtra(Constants.EXTRA_PUSH_TIME, System.currentTimeMillis());
    return result;
  }
}
