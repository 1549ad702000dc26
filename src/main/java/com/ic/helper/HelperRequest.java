/*
 * Runs the app's flow after login. A user fetch is checked by isResponseValid, the user is cached
 * in Preferences, settings are fetched in the background, and a response-list request then chooses
 * between MainActivity and ResponseActivity. Every callback gates on isResponseValid, which shows
 * its own toast or dialog on failure, so callers only branch on its boolean. The fields
 * saveUserToPrefs writes are the ones getUserInfo reads back. It also builds the friend-invite
 * dialog, whose send button posts the invite and tells a listener when it succeeds.
 */
package com.ic.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.objects.IcResponseGet;
import com.ic.objects.InFriendInvite;
import com.ic.objects.InUserGet;
import com.ic.objects.Out;
import com.ic.objects.OutResponseList;
import com.ic.objects.OutSettingsGet;
import com.ic.objects.OutUserGet;
import com.ic.objects.SettingsInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;

public class HelperRequest {

	/**
	 * Compared against Out.httpStatus alongside real HTTP codes, so it picks the connection-error
	 * message instead of the generic server-error one.
	 */
	public static final int CONNECTION_TIMEOUT_ERROR = 3456;
	private static final int RESULT_CODE_HTTP_OK = 200;
	private static final int RESULT_CODE_OK = 0;
	/**
	 * Server status code that gets a blocking dialog about Google Play services instead of a
	 * toast.
	 */
	public static final int RESULT_CODE_EMPTY_PUSH_TOKEN = 602;

	/**
	 * Returns true only when result is non-null, httpStatus is 200, status is present and
	 * status.Code is 0; every other case shows one message and returns false. The listener is used
	 * only by the dialog for the empty push token code. Callers here pass a null context for
	 * background requests, and that context reaches only that dialog.
	 */
	public static boolean isResponseValid(Out result, final Context context, final DialogInterface.OnClickListener onClickListener) {

		if (result != null && result.httpStatus == RESULT_CODE_HTTP_OK) { // if response received

			if (result.status == null) {
				AppUtil.showLongToast(AppUtil.getStringRes(R.string.code_missing)); // if response received, but status code is not found
			} else if (result.status.Code == RESULT_CODE_EMPTY_PUSH_TOKEN) {
				// User has older versions of google play services
				HelperCommon.showSimpleDialog(context,
						AppUtil.getStringRes(R.string.error),
						AppUtil.getStringRes(R.string.google_play_services_is_not_available),
						false, onClickListener, 0, 0);
			} else if (result.status.Code != RESULT_CODE_OK) {
				// Any nonzero code other than the push-token one lands here and shows the server's
				// own message.
				AppUtil.showLongToast("Error: " + result.status.Message); // if response received, but status incorrect
			} else {
				return true; // OK, return result

      }
    } else if (result != null && result.httpStatus == CONNECTION_TIMEOUT_ERROR) {
      AppUtil.showLongToast(AppUtil.getStringRes(R.string.connection_server_error));
    } else {
      // Covers a null result and any HTTP status other than 200 or the connection sentinel.
      AppUtil.showLongToast(AppUtil.getStringRes(R.string.internal_server_error)); // if response is not received (internal server error)
    }
    return false;
  }

	/**
	 * On a valid user response it caches the user and starts the settings request. The first login
	 * skips the response-list request and opens MainActivity at once, clearing the flag first so
	 * later logins take the routing path. An invalid response leaves the caller's activity open
	 * after the message.
	 */
	public static void getUserRequestAndStartMainActivity(final Activity activity, final ProgressDialog pd){

		Requester.userGet(new InUserGet(), pd, new Web.RequestTaskCompleteListener<UserShortInfo>() {
			@Override
			public void onTaskComplete(Out result) {
				if (HelperRequest.isResponseValid(result, activity, null)) {

					saveUserToPreferencesAndGetSettings((UserShortInfo) result);

					if (Preferences.isFirstLogin()) {
						Preferences.setFirstLogin(false);
						activity.startActivity(new Intent(activity, MainActivity.class));
						activity.finish();
					} else {
						startMainOrResponseActivity(activity, pd);
					}
				}
			}
		});
	}

	/**
	 * Invalid responses and an empty list both open MainActivity, so a failed list request never
	 * strands the user; only a non-empty list goes to ResponseActivity, passed as a parcelable
	 * extra.
	 */
	public static void startMainOrResponseActivity(final Context context, ProgressDialog pd) {
		Requester.responseList(pd, new Web.RequestTaskCompleteListener<OutResponseList>() {
			@Override
			public void onTaskComplete(Out result) {
				final ArrayList<IcResponseGet> responses;
				if (!HelperRequest.isResponseValid(result, context, null)) {
					openMainActivity(context);
				} else if ((responses = ((OutResponseList) result).responses).size() > 0) {
					openResponseActivity(context, responses);
				} else {
					openMainActivity(context);

        }
      }
    });
  }

	/**
	 * The caller is finished only when the context is an Activity, so this can also be called from
	 * a non-activity context.
	 */
	private static void openResponseActivity(Context context, ArrayList<IcResponseGet> responses) {
		Intent i = new Intent(context, ResponseActivity.class);
		i.putParcelableArrayListExtra(Constants.EXTRA_RESPONSES, responses);
		context.startActivity(i);
    if (context instanceof Activity) {
      ((Activity) context).finish();
    }
  }

	public static void openMainActivity(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		context.startActivity(i);
    if (context instanceof Activity) {
      ((Activity) context).finish();
    }
  }

	/**
	 * Any invalid response, including a timeout or server error, is treated as an unregistered
	 * user and routes to SocialSignUpActivity. A valid one caches the user and continues to the
	 * response-list routing.
	 */
	public static void getUserRequestAndStartMainOrSignUpActivity(final Activity activity, final ProgressDialog pd){

		Requester.userGet(new InUserGet(), pd, new Web.RequestTaskCompleteListener<UserShortInfo>() {
			@Override
			public void onTaskComplete(Out result) {
				if (!HelperRequest.isResponseValid(result, activity, null)) {
					// if user is not registered - start signup
					Intent i = new Intent(activity, SocialSignUpActivity.class);
					// NO_HISTORY keeps the sign-up screen off the back stack once the user leaves
					// it.
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					activity.startActivity(i);
					activity.finish();
				} else {
					// if user is registered
					saveUserToPreferencesAndGetSettings((UserShortInfo) result);
					startMainOrResponseActivity(activity, pd);
				}
			}
		});
	}

	/**
	 * The user is saved synchronously, but the settings are saved only when their request
	 * completes, so callers that start activities right after this may run before the settings are
	 * stored.
	 */
	public static void saveUserToPreferencesAndGetSettings(UserShortInfo user) {
		saveUserToPrefs(user);
		getSettingsAndSave();
	}

	/**
	 * Writes every field of the user into Preferences; getUserInfo must read back the same set of
	 * keys to rebuild it.
	 */
	public static void saveUserToPrefs(UserShortInfo user) {
		Preferences.setUI(user.UI);
		Preferences.setFI(user.FI);
		Preferences.setTI(user.TI);
		Preferences.setGI(user.GI);
		Preferences.setLogin(user.Login);
		Preferences.setEmail(user.Email);
		Preferences.setKarma(user.Karma);
		Preferences.setAddress(user.Address);
		Preferences.setFulfilled(user.Fulfilled);
		Preferences.setRating(user.Rating);
		Preferences.setRegistered(user.Registered);
		Preferences.setAvatar(user.avatar);
		Preferences.setUsername(user.Username);
	}

	/**
	 * Passes no progress dialog and no context, so this request runs silently; on failure only a
	 * toast appears and the stored settings stay as they were.
	 */
	private static void getSettingsAndSave() {
		Requester.settingsGet(null, new Web.RequestTaskCompleteListener<OutSettingsGet>() {
			@Override
			public void onTaskComplete(Out result) {
				if (HelperRequest.isResponseValid(result, null, null)) {
					SettingsInfo settings = ((OutSettingsGet) result).settings;
					Preferences.setMinPushKarma(settings.Karma);
					Preferences.setLocVisibility(settings.Loc_visibility);
					Preferences.setTag(settings.Tag);
					Preferences.setMinRating(settings.Rating);
				}
			}
		});
	}

	/**
	 * Rebuilds the cached user from Preferences into a new OutUserGet, mirroring saveUserToPrefs
	 * field by field.
	 */
	public static OutUserGet getUserInfo(){
		OutUserGet user = new OutUserGet();

		user.UI = Preferences.getUI();
		user.FI = Preferences.getFI();
		user.TI = Preferences.getTI();
		user.GI = Preferences.getGI();
		user.Login = Preferences.getLogin();
		user.Email = Preferences.getEmail();
		user.Karma = Preferences.getKarma();
		user.Address = Preferences.getAddress();
		user.Fulfilled = Preferences.getFulfilled();
		user.Rating = Preferences.getRating();
		user.Registered = Preferences.getRegistered();
		user.avatar = Preferences.getAvatar();
		user.Username = Preferences.getUsername();

		return user;
	}

	/**
	 * True when the value from Preferences.getT() counts as empty under AppUtil.isEmpty.
	 */
	public static boolean isUserEmpty(){
		return AppUtil.isEmpty(Preferences.getT());
	}


  /**
   * The typed message is read only when Send is pressed; Cancel just dismisses with no request
   * sent.
   */
  public static void openInviteDialog(final UserShortInfo user, Activity activity, final ProgressDialog progressDialog,
						 final OnInviteSuccessfulListener onInviteSuccessfulListener) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    alert.setTitle("Send friend invite to " + user.Username);
    final EditText input = new EditText(activity);
    alert.setView(input);
    input.setHint(R.string.fr_new_request_your_message);

    alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        AppUtil.hideKeyboard(input);
        // user.UI must hold a decimal integer string, otherwise Integer.parseInt throws
        // NumberFormatException inside the click handler.
        int userId = Integer.parseInt(user.UI);
        sendFriendRequest(userId, input.getText().
                toString(), progressDialog, onInviteSuccessfulListener);
      }
    });

    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    alert.create().show();
  }

  public static void sendFriendRequest(int UI, String message,
                                ProgressDialog progressDialog,
                                final OnInviteSuccessfulListener inviteSuccessfulListener) {

    InFriendInvite body = new InFriendInvite(UI, message);
    Requester.friendInvite(body, progressDialog, new Web.RequestTaskCompleteListener<Out>() {
      @Override
      public void onTaskComplete(Out result) {
        // The listener fires only for a fully valid response, and a null listener is allowed.
        if (HelperRequest.isResponseValid(result, null, null) && inviteSuccessfulListener != null) {
          inviteSuccessfulListener.onInvited();
        }
      }
    });
  }

  public interface OnInviteSuccessfulListener {
    void onInvited();
  }
}
