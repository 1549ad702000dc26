/*
 * Robolectric tests of GCM push, from registration to the screen a push opens. The registration id
 * is stored in Preferences and must reach the server with the sign-in, the registration and a
 * later user edit. An incoming RECEIVE broadcast is turned, when no app screen is flagged as in
 * front, into a start of GCMIntentService, which the tests run by hand and which posts a
 * notification whose tap opens a screen. When MainActivity or ResponseActivity is in front, the
 * broadcast shows a dialog instead and starts no service. setUp resets the static "started" flags,
 * and startedService drains Robolectric's record of service starts, so each check sees only the
 * starts made since the last one.
 */
package com.ic.gcm;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ic.R;
import com.ic.TestSupport;
import com.ic.fragment.ChatFragment;
import com.ic.fragment.FriendRequestFragment;
import com.ic.fragment.ResponseFragment;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.gui.SignInActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.helper.HelperImage;
import com.ic.objects.FullAddress;
import com.ic.objects.InEditUserInfo;
import com.ic.objects.InRequestResponse;
import com.ic.objects.InRequestSend;
import com.ic.objects.InUserGet;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.Out;
import com.ic.objects.OutRequestSend;
import com.ic.objects.RequestInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, and a GCM push from its delivery to the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The application context is the one that sends the broadcasts and whose shadow records
     * started services and notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startServer();
        // None of the app's screens is in front until a test starts one (the flags are static).
        Constants.IS_MAIN_ACTIVITY_STARTED = false;
        Constants.IS_INCOMING_IMAGE_ACTIVITY_STARTED = false;
    }

    @Test
    public void theRegistrationIdFromGcmIsStoredAndSentWithTheSignIn() throws Exception {
        String login = "Pushee" + System.nanoTime();
        TestSupport.register(login, TestSupport.uniqueEmail("pushee"), "secret1");
        Preferences.setFirstLaunch(false);
        // With a token the server no longer accepts, WelcomeActivity has to open
        // SocialSignUpActivity, which open() checks.
        Preferences.setT("token-no-longer-valid");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        SocialSignUpActivity hub = open(welcome, SocialSignUpActivity.class);
        // The push id is stored asynchronously, so the test polls until it is not empty.
        TestSupport.waitFor(() -> !AppUtil.isEmpty(Preferences.getPushId()));
        String id = Preferences.getPushId();
        // The stored id must equal what registering with the app's sender id returns here.
        assertEquals(GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.gcm_sender_id)), id);

        hub.findViewById(R.id.act_social_signup_signin_btn).performClick();
        SignInActivity signIn = open(hub, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.act_signup_username_et)).setText(login);
        ((EditText) signIn.findViewById(R.id.act_signup_password_et)).setText("secret1");
        signIn.findViewById(R.id.act_signup_login).performClick();
        next(signIn, MainActivity.class);
        // After signing in, the server keeps the same id for this account.
        assertEquals(id, serverPushId(Preferences.getT()));
    }

    @Test
    public void registrationAndProfileChangesSendTheStoredId() {
        // Stored before registering so that the register request carries it.
        Preferences.setPushId("first-registration-id");
        String token = TestSupport.register("Linker" + System.nanoTime(), TestSupport.uniqueEmail("linker"), "secret1");
        assertEquals("first-registration-id", serverPushId(token));

        // A later user set (as linking a social account sends it) carries the id stored by then.
        Preferences.setT(token);
        Preferences.setPushId("second-registration-id");
        AtomicBoolean done = new AtomicBoolean();
        // An edit with all fields null still sends the current push id; the callback only marks
        // that the reply came back.
        Requester.editUser(new InEditUserInfo(null, null, null), null, result -> done.set(true));
        TestSupport.waitFor(done::get);
        assertEquals("second-registration-id", serverPushId(token));
    }

    @Test
    public void aPushToTheClosedAppIsANotificationWhoseTapOpensItsScreenOnce() {
        TestSupport.signInFreshUser("Closed");
        // Type "2" is a friend request with ID "1"; no video flag is set.
        Notification notification = notifyFromPush(gcm("2", "1", "Ann wants to be your friend", null));
        // The service let go of the wake lock that the receiver took for it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(app.getString(R.string.notification_friend_request), shadowOf(notification).getContentTitle());
        assertEquals("Ann wants to be your friend", shadowOf(notification).getContentText());

        // The notification's pending intent keeps the intent that a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        FragmentManager fragments = main.get().getSupportFragmentManager();
        Fragment shown = fragments.findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof FriendRequestFragment);
        // The push ID reaches the fragment through the "extra_push_id" argument.
        assertEquals("1", shown.getArguments().getString("extra_push_id"));
        // The notification is gone once its screen has opened.
        assertTrue(notifications().isEmpty());

        // Back from another app (the camera, a share): the same launch intent opens nothing new.
        int depth = fragments.getBackStackEntryCount();
        // The same launch intent goes through another pause-to-resume cycle; the back stack depth
        // must not change.
        main.pause().stop().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(depth, fragments.getBackStackEntryCount());

        // Now in front, a push asks first, with no notification; Decline leaves the screen as it is.
        app.sendBroadcast(gcm("2", "2", "Bo wants to be your friend", null));
        ShadowLooper.idleMainLooper();
        // A null from startedService means no start of GCMIntentService since the last drain.
        assertNull(startedService(GCMIntentService.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bo wants to be your friend",
                ((TextView) dialog.findViewById(R.id.dialog_push_title_tv)).getText().toString());
        dialog.findViewById(R.id.dialog_push_btn_decline).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(depth, fragments.getBackStackEntryCount());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aResponsePushOpensTheResponsesFromTheNotificationAndFromTheOpenAppsDialog() {
        String asker = TestSupport.signInFreshUser("Asker");
        RequestInfo request = new RequestInfo();
        request.Message = "Is the ferry running?";
        request.address = new FullAddress("Pier 2", "Portland", "Pier 2, Portland");
        // The asker sends a request; a second user then answers it with a video (type 1).
        OutRequestSend sent = (OutRequestSend) Web.getInstance().request(url(R.string.url_request_send),
                new InRequestSend(request, new LocationFullInfo(45.52, -122.67, 500), "Portland", "Pier 2"),
                OutRequestSend.class);
        TestSupport.signInFreshUser("Filmer");
        String clip = HelperImage.encodeTobase64(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Web.getInstance().request(url(R.string.url_request_response),
                new InRequestResponse(String.valueOf(sent.RI), 1, clip, "mp4", null, null, "It is"), Out.class);
        // Switches back to the asker's token so the response screen loads as the asker.
        Preferences.setT(asker);

        // Type "4" with the request's RI as ID; video "1" selects the video title for the
        // notification.
        Notification notification = notifyFromPush(gcm("4", String.valueOf(sent.RI), "Filmer answered", "1"));
        assertEquals(app.getString(R.string.notification_video_response_received),
                shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ResponseActivity.class.getName(), tap.getComponent().getClassName());
        ResponseActivity responses = Robolectric.buildActivity(ResponseActivity.class, tap).setup().get();
        TestSupport.waitFor(() -> responses.getSupportFragmentManager()
                .findFragmentById(R.id.act_response_root_fl) instanceof ResponseFragment);

        // In front, the next response push asks first; its dialog has no Decline.
        app.sendBroadcast(gcm("4", String.valueOf(sent.RI), "Another answer", "0"));
        ShadowLooper.idleMainLooper();
        assertNull(startedService(GCMIntentService.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Another answer", ((TextView) dialog.findViewById(R.id.dialog_push_title_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_push_btn_decline).getVisibility());
        // The Decline button is gone and the empty spacer is visible in its place.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_push_v_empty_1).getVisibility());
        dialog.findViewById(R.id.dialog_push_btn_show).performClick();
        assertFalse(dialog.isShowing());
        // Show starts a new ResponseActivity carrying one response in "extra_responses".
        Intent opened = next(responses, ResponseActivity.class);
        assertEquals(1, opened.getParcelableArrayListExtra("extra_responses").size());
    }

    @Test
    public void deliveriesThatAreNoMessageOrHaveNoNumericTypePostNothing() {
        // Two GCM control messages with no payload and one push whose type is not a number: each
        // still starts the service, which runs and posts nothing.
        for (Intent delivery : new Intent[]{
                gcm(null, null, null, null).putExtra("message_type", "deleted_messages"),
                gcm(null, null, null, null).putExtra("message_type", "send_error"),
                gcm("friend", "1", "Ann wants to be your friend", null)}) {
            app.sendBroadcast(delivery);
            ShadowLooper.idleMainLooper();
            Intent work = startedService(GCMIntentService.class);
            Robolectric.buildIntentService(GCMIntentService.class, work).create().handleIntent();
        }
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withTheChatOpenAPushWithoutATypeLeavesTheChatAsItIs() {
        TestSupport.signInFreshUser("Chatter");
        // MainActivity is built directly and stays in front, so pushes show a dialog.
        FragmentManager fragments = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager();
        app.sendBroadcast(gcm("1", "1", "Ann: hello", null));
        ShadowLooper.idleMainLooper();
        // Show on a type "1" push opens ChatFragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_push_btn_show).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(fragments.findFragmentById(R.id.content_frame) instanceof ChatFragment);

        // GCM's notice of deleted messages has no type.
        app.sendBroadcast(gcm(null, null, null, null).putExtra("message_type", "deleted_messages"));
        ShadowLooper.idleMainLooper();
        assertTrue(fragments.findFragmentById(R.id.content_frame) instanceof ChatFragment);
    }

    /** A GCM message as GCM delivers it: a broadcast of the RECEIVE action for this package. */
    private static Intent gcm(String type, String id, String alert, String video) {
        // The category and the package aim the broadcast at this app's receiver; "from" is set on
        // every delivery.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ic").setPackage("com.ic");
        push.putExtra("from", "sender");
        // type, ID and alert are only added together; with a null type the intent carries no
        // payload, like GCM's control messages.
        if (type != null) {
            push.putExtra("type", type).putExtra("ID", id).putExtra("alert", alert);
        }
        if (video != null) {
            push.putExtra("video", video);
        }
        return push;
    }

    /** Broadcasts the push to the closed app, runs the service the receiver starts and returns its notification. */
    private Notification notifyFromPush(Intent push) {
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        Intent work = startedService(GCMIntentService.class);
        Robolectric.buildIntentService(GCMIntentService.class, work).create().handleIntent();
        List<Notification> shown = notifications();
        // Exactly one notification is required, so notifications left over from an earlier push
        // would fail this.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** The last start of the given service since the previous call, or null. */
    private Intent startedService(Class<?> service) {
        Intent found = null;
        // Drains every recorded start and keeps the last one that matches, so later calls only see
        // newer starts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                found = started;
            }
        }
        return found;
    }

    private List<Notification> notifications() {
        // Every notification the shadow NotificationManager has recorded as posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The pushID the server keeps for the account of this token. */
    private static String serverPushId(String token) {
        InUserGet in = new InUserGet();
        in.T = token;
        // The user-get reply is read as WithPushId so the pushID field the server returns can be
        // checked.
        return ((WithPushId) Web.getInstance().request(url(R.string.url_user_get), in, WithPushId.class)).pushID;
    }

    /**
     * Reply type for user-get that adds the pushID field; it is public and static, so Web can
     * create it.
     */
    public static class WithPushId extends Out {
        public String pushID;
    }

    private static String url(int path) {
        return AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(path);
    }

    private static Intent next(android.app.Activity from, Class<?> expected) {
        ShadowActivity shadow = shadowOf(from);
        // Waits for the next started activity, consumes it and asserts that it targets the
        // expected class.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> expected) {
        // Builds and sets up the expected activity from the intent that the previous activity
        // started.
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }
}
