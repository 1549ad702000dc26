/*
 * Handles the extras of a received push, read with the same PUSH_BODY_* keys that GCMIntentService
 * uses. A message-type push while the chat screen runs goes to the chat as a broadcast carrying
 * only the push ID. Any other push opens a modal dialog over the activity given to the
 * constructor, whose show button routes the push and then cancels the matching notification.
 */
package com.ic.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperRequest;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

public class PushMessageReceiver extends BroadcastReceiver {

  private Activity activity;

  public PushMessageReceiver(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    Bundle bundle = intent.getExtras();
    // Chat forwarding needs both the running flag and an exact text match of the type, so a null
    // or differently written type falls through to the dialog.
    if (isNeedChatUpdate(bundle)) {
      sendBroadcastToChat(ctx, bundle);
    } else {
      showPushDialog(ctx, bundle);
    }
  }

  private boolean isNeedChatUpdate(Bundle bundle) {
    return AppUtil.isChatActivityRunning &&
      String.valueOf(Constants.PUSH_TYPE_MESSAGE_RECEIVED).equals(bundle.getString(Constants.PUSH_BODY_TYPE));
  }

  private void sendBroadcastToChat(Context ctx, Bundle bundle) {
    // Only the push ID is forwarded, and setPackage keeps the broadcast inside this app.
    Intent chatIntent = new Intent("NEW_MESSAGE_RECEIVED");
    chatIntent.putExtra(Constants.EXTRA_PUSH_ID, bundle.getString(Constants.PUSH_BODY_ID));
    chatIntent.setPackage(ctx.getPackageName());
    ctx.sendBroadcast(chatIntent);
  }

  private void showPushDialog(Context context, final Bundle bundle) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View dialoglayout = activity.getLayoutInflater()
      .inflate(R.layout.dialog_push, null);
    builder.setView(dialoglayout);
    // Not cancelable, so only the two buttons close the dialog.
    builder.setCancelable(false);
    ((TextView) dialoglayout.findViewById(R.id.dialog_push_title_tv))
      .setText(bundle.getString(Constants.PUSH_BODY_MESSAGE));
    final View btnDecline = dialoglayout.findViewById(R.id.dialog_push_btn_decline);
    // For a response push the decline button is hidden and two spacer views are shown; a
    // RuntimeException while doing so is only logged, and the dialog is still built.
    try {
      if (isResponseReceived(bundle)) {
        btnDecline.setVisibility(View.GONE);
        dialoglayout.findViewById(R.id.dialog_push_v_empty_1).setVisibility(View.VISIBLE);
        dialoglayout.findViewById(R.id.dialog_push_v_empty_2).setVisibility(View.VISIBLE);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    // Created before the listeners are set so that both click handlers dismiss this same instance.
    final AlertDialog alertDialog = builder.create();

    dialoglayout.findViewById(R.id.dialog_push_btn_show)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onPushClick(bundle);
          alertDialog.dismiss();
        }
      });

    btnDecline.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          alertDialog.dismiss();
        }
      });
    alertDialog.show();
  }

  private void onPushClick(Bundle bundle) {
    // getInt yields 0 when the key is absent, so such a push cancels notification ID 0.
    int notificationId = bundle.getInt(Constants.PUSH_NOTIFICATION_ID);
    // MainActivity handles the push itself; any other activity hands off to HelperRequest with a
    // new please-wait dialog.
    if (activity instanceof MainActivity) {
      ((MainActivity) activity).onPushReceived(
        bundle.getString(Constants.PUSH_BODY_TYPE),
        bundle.getString(Constants.PUSH_BODY_ID),
        notificationId);
    } else {
      HelperRequest.startMainOrResponseActivity(activity,
        AppUtil.getProgressDialog(activity, AppUtil.getStringRes(R.string.dialog_please_wait)));
    }
    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(notificationId);
  }

  private boolean isResponseReceived(Bundle bundle) {
    // The null check comes first because equals is called on the type string itself.
    return bundle.getString(Constants.PUSH_BODY_TYPE) != null &&
      bundle.getString(Constants.PUSH_BODY_TYPE).equals(String.valueOf(Constants.PUSH_TYPE_RESPOND_RECEIVED));
  }
}
