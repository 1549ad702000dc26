/*
 * Robolectric tests that drive the app's friends features end to end against a test server: the
 * friends list and its chat, adding friends from social networks and the phone book,
 * friend-request and message pushes, and Twitter direct messages. Each test creates fresh accounts
 * through the app's own Web client, then starts the app through WelcomeActivity for one of those
 * tokens. UI steps are checked by polling with TestSupport.waitFor and by idling the main looper
 * so that posted work and fragment transactions run. The activities started are kept in a list so
 * that tearDown can close them, and the default time zone, changed by one test, is restored there.
 */
package com.ic.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.chat.InterlocutorRow;
import com.ic.fragment.ChatFragment;
import com.ic.fragment.FriendRequestFragment;
import com.ic.fragment.FriendsAddFragment;
import com.ic.fragment.FriendsFragment;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.ProfileUserFragment;
import com.ic.gui.MainActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.helper.HelperFragments;
import com.ic.objects.IcMessage;
import com.ic.objects.In;
import com.ic.objects.InFriendAccept;
import com.ic.objects.InFriendInvite;
import com.ic.objects.InMessageList;
import com.ic.objects.InMessageSend;
import com.ic.objects.InUserGet;
import com.ic.objects.Out;
import com.ic.objects.OutFriendList;
import com.ic.objects.OutMessageList;
import com.ic.objects.UserShortInfo;
import com.ic.social.UtilTwitter;
import com.ic.stubs.StubAccount;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends (drawer row 3), friend requests from a push, and the chat with a friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Filled by start() and walked by tearDown(); each entry is a controller already taken through
     * setup().
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Captured when JUnit builds the instance for a test, before the test body can change the
     * default, so tearDown() can put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.startServer();
        Preferences.setFirstLaunch(false);
    }

    /** Closes the app: the add-friends screen is one shared instance, freed only when its activity goes. */
    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        for (ActivityController<MainActivity> app : started) {
            // Walks the lifecycle in its normal order; calling destroy() on a controller that was
            // never stopped would skip those callbacks.
            app.pause().stop().destroy();
        }
    }

    @Test
    public void friendsListOpensChatWhereMessagesComeAndGo() {
        // The nanoTime suffix keeps user names unique across runs, since register() uses the name
        // as the login.
        String samName = "Sam" + System.nanoTime();
        String sam = register(samName);
        String me = register("Dana" + System.nanoTime());
        // Order matters: the accept by Dana needs Sam's pending invite, and the message is sent
        // before the app starts, so the chat opens with exactly one row.
        call(sam, R.string.url_friend_invite, new InFriendInvite(ui(me), "Be my friend"));
        call(me, R.string.url_friend_accept, new InFriendAccept(ui(sam)));
        call(sam, R.string.url_message_send, new InMessageSend(ui(me), "Hello from Sam"));

        // Far from UTC, so that the local day differs from the server's (UTC) day.
        TimeZone.setDefault(TimeZone.getTimeZone(
                Instant.now().atZone(ZoneOffset.UTC).getHour() >= 12 ? "Etc/GMT-14" : "Etc/GMT+12"));
        MainActivity activity = start(me);
        openFriends(activity);
        // Returns only once the adapter holds one row and one child view is laid out, so
        // getChildAt(0) is not null.
        ListView friends = waitForRows(activity, R.id.fr_friends_lv, 1);
        assertEquals(samName, text(friends.getChildAt(0), R.id.fr_friends_list_item_name));
        friends.getChildAt(0).findViewById(R.id.fr_friends_list_item_letter).performClick();

        assertTrue(current(activity) instanceof ChatFragment);
        assertEquals(samName, activity.getActionBar().getTitle());
        ListView chat = waitForRows(activity, R.id.fr_chat_lv, 1);
        assertEquals("Hello from Sam", text(chat.getChildAt(0), R.id.first_interlocutor_message));
        // SimpleDateFormat formats in the default zone set above, so this is the local day. For
        // example, at 15:00 UTC the zone is UTC+14 and the local time is 05:00 the next day, so a
        // row dated by the server's UTC day would not match.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date()),
                text(chat.getChildAt(0), R.id.first_interlocutor_date_tv));

        TextView input = activity.findViewById(R.id.fr_chat_et);
        // Whitespace only: the send is refused with a toast and the list stays at one row.
        input.setText("   ");
        activity.findViewById(R.id.fr_chat_send_btn).performClick();
        assertEquals("The message cannot be blank", ShadowToast.getTextOfLatestToast());
        input.setText("Hi Sam");
        activity.findViewById(R.id.fr_chat_send_btn).performClick();
        waitForRows(activity, R.id.fr_chat_lv, 2);
        assertEquals("Hi Sam", text(chat.getChildAt(1), R.id.second_interlocutor_message));
        // The input is cleared only after a sent message, checked here after the second row
        // appears.
        assertEquals("", input.getText().toString());
        // Read back from Sam's side, so this checks the server stored the reply, not just the
        // local list.
        List<IcMessage> seenBySam = messages(sam, ui(me));
        assertEquals("Hi Sam", seenBySam.get(1).Message);
        assertEquals(2, seenBySam.get(1).Messagetype);

        // Sam answers; the push reaches the open chat, which reloads instead of showing a dialog.
        call(sam, R.string.url_message_send, new InMessageSend(ui(me), "At the pier?"));
        // Type "1" with Sam's UI as ID is the message push; it is sent only after Sam's message is
        // stored, so the reload finds three rows.
        activity.sendBroadcast(gcm("1", String.valueOf(ui(sam)), samName + ": At the pier?"));
        waitForRows(activity, R.id.fr_chat_lv, 3);
        assertEquals("At the pier?", text(chat.getChildAt(2), R.id.first_interlocutor_message));
        // Passes if no dialog was ever shown or if the latest one is not the push dialog with its
        // Show button.
        assertTrue(ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.dialog_push_btn_show) == null);

        activity.onBackPressed();
        assertTrue(current(activity) instanceof FriendsFragment);
        // From the friends list the add-friends menu item opens FriendsAddFragment; the up button
        // then returns to the list.
        shadowOf(activity).clickMenuItem(R.id.menu_friends_add);
        assertTrue(current(activity) instanceof FriendsAddFragment);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(current(activity) instanceof FriendsFragment);

        // A profile (as the map opens it) → its letter → chat; Home goes back one screen only.
        UserShortInfo samInfo = (UserShortInfo) friends.getAdapter().getItem(0);
        Bundle args = new Bundle();
        args.putParcelable("extra_user_short_info", samInfo);
        // The assertion that follows shows that this opens ProfileUserFragment with the parcelable
        // under the key above.
        HelperFragments.openFragment(activity, 19, args);
        assertTrue(current(activity) instanceof ProfileUserFragment);
        shadowOf(activity).clickMenuItem(R.id.request_received_letter);
        assertTrue(current(activity) instanceof ChatFragment);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(ProfileUserFragment.class, current(activity).getClass());
        // Pressing Home from the chat must not close the activity, only pop back to the profile.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addFriendsFromFacebookGooglePlusAndThePhoneBook() {
        // Registered before the app starts so that every contacts query of the app goes to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity activity = start(register("Dana" + System.nanoTime()));
        openFriends(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_friends_add);
        assertTrue(current(activity) instanceof FriendsAddFragment);

        // No network linked: the Facebook tab asks first, then signs in and lists the friends.
        confirmAccountDialog();
        ListView list = waitForRows(activity, R.id.fr_friends_add_lv, 2);
        assertEquals("Alex Moreno", name(list, 0));
        assertEquals("Sam Rivers", name(list, 1));
        // Only row 0 has its add button disabled; row 1 is checked as enabled later, on the
        // Google+ tab.
        assertFalse(addButton(list, 0).isEnabled());
        TextView search = activity.findViewById(R.id.fr_friends_add_et_search);
        search.setText("sam");
        // Advances the main looper clock by 400 ms so any delayed work posted by the text change
        // runs before the row count is checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        waitForRows(activity, R.id.fr_friends_add_lv, 1);
        assertEquals("Sam Rivers", name(list, 0));
        // Clearing the filter must bring back both rows.
        activity.findViewById(R.id.fr_friends_add_ib_search_cancel).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        waitForRows(activity, R.id.fr_friends_add_lv, 2);

        // Google+: the people in the user's circles; an invite is a Google+ share to that person.
        activity.findViewById(R.id.fr_friends_add_google_iv).performClick();
        confirmAccountDialog();
        // Waits for the Google+ rows to replace the Facebook ones: row 1 named Sam Rivers with its
        // button enabled.
        TestSupport.waitFor(() -> list.getChildCount() > 1 && "Sam Rivers".equals(name(list, 1))
                && addButton(list, 1).isEnabled());
        addButton(list, 1).performClick();
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Come and join me on ic"));
        // Feeding RESULT_OK back for the share is what makes the row count as invited; row 0 stays
        // enabled, so only the invited row changes.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> !addButton(list, 1).isEnabled());
        assertTrue(addButton(list, 0).isEnabled());

        // The phone book: contacts with a mobile number; an invite is a text message.
        activity.findViewById(R.id.fr_friends_add_contact_iv).performClick();
        // Kim Noone is absent: PhoneBook gives that contact no phone number. The provider returns
        // Lee first, yet the list shows Jo Banks first.
        TestSupport.waitFor(() -> list.getChildCount() > 1 && "Lee Marsh".equals(name(list, 1)));
        assertEquals(2, rows(list));
        assertEquals("Jo Banks", name(list, 0));
        addButton(list, 1).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Lee Marsh's mobile number from the PhoneBook rows for contact id 3.
        assertEquals("smsto:+15035550133", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Come and join me on ic"));
        TestSupport.waitFor(() -> !addButton(list, 1).isEnabled());
        activity.onBackPressed();
        assertTrue(current(activity) instanceof FriendsFragment);
    }

    @Test
    public void anInviteUnderANameFilterStaysWithItsContact() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity activity = start(register("Dana" + System.nanoTime()));
        openFriends(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_friends_add);
        assertTrue(current(activity) instanceof FriendsAddFragment);
        // Declines the account dialog, so no network sign-in runs before the phone book tab is
        // picked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.fr_friends_add_contact_iv).performClick();
        waitForRows(activity, R.id.fr_friends_add_lv, 2);

        // The invite goes to the contact in the filtered row, and its check mark stays with them.
        TextView search = activity.findViewById(R.id.fr_friends_add_et_search);
        // With the filter, Lee is row 0; after clearing it, row 0 is Jo. A check mark kept by row
        // position would then land on Jo, which the last two assertions rule out.
        search.setText("lee");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        ListView list = waitForRows(activity, R.id.fr_friends_add_lv, 1);
        assertEquals("Lee Marsh", name(list, 0));
        addButton(list, 0).performClick();
        assertEquals("smsto:+15035550133", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
        TestSupport.waitFor(() -> !addButton(list, 0).isEnabled());
        activity.findViewById(R.id.fr_friends_add_ib_search_cancel).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        waitForRows(activity, R.id.fr_friends_add_lv, 2);
        assertEquals("Jo Banks", name(list, 0));
        assertTrue(addButton(list, 0).isEnabled());
        assertFalse(addButton(list, 1).isEnabled());
    }

    /** A message whose time comes empty from the server: its row shows no date and no time. */
    @Test
    public void aChatMessageWithoutATimeShowsNone() {
        // A type 2 message is shown in the first_interlocutor views, as the assertions below read
        // them.
        IcMessage message = new IcMessage("Hello", 2);
        message.sendTime = "";
        // isNewDay is set so that the row would show a date if it had one; the empty sendTime must
        // still give empty date and time texts.
        message.isNewDay = true;
        View row = new InterlocutorRow(AppUtil.getContext(), message, new UserShortInfo()).getView(null);
        assertEquals("Hello", text(row, R.id.first_interlocutor_message));
        assertEquals("", text(row, R.id.first_interlocutor_date_tv));
        assertEquals("", text(row, R.id.first_interlocutor_time_tv));
    }

    @Test
    public void twitterFollowersComeTwoHundredAPageAndTakeADirectMessage() {
        MainActivity activity = start(register("Dana" + System.nanoTime()));
        // Signed in to Twitter before (the token UtilTwitter keeps), but no Twitter account linked.
        Preferences.setTwitterAccessToken(StubAccount.get("twitter.id") + "-t12");
        Preferences.setTwitterAccessTokenSecret("secret");
        openFriends(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_friends_add);
        assertTrue(current(activity) instanceof FriendsAddFragment);
        // Declines the first account dialog the add-friends screen shows on opening.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        activity.findViewById(R.id.fr_friends_add_twitter_iv).performClick();
        confirmAccountDialog();
        // The footer row with the "more" button is shown only once a page has loaded and more
        // followers remain.
        View more = activity.findViewById(R.id.lv_item_more_rl_add);
        TestSupport.waitFor(() -> more.getVisibility() == View.VISIBLE);
        ListView list = activity.findViewById(R.id.fr_friends_add_lv);
        // rows() leaves out the footer, so this is the first page alone: 200 followers.
        assertEquals(200, rows(list));
        assertEquals("Load more", ((TextView) activity.findViewById(R.id.lv_item_more_tv_text)).getText().toString());
        more.performClick();
        // Once the second page has 5 more, the footer is hidden, giving 205 rows with no further
        // page.
        TestSupport.waitFor(() -> activity.findViewById(R.id.lv_item_more_rl).getVisibility() == View.GONE);
        assertEquals(205, rows(list));

        // getChildAt counts visible children, not adapter positions, so the list must be scrolled
        // back to the top and laid out before row 0 is the first follower.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        addButton(list, 0).performClick();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send message to Follower 001", shadowOf(message).getTitle().toString());
        // The positive button sends the direct message; the row is then marked and its button
        // disabled.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !addButton(list, 0).isEnabled());
    }

    @Test
    public void aDirectMessageThatCannotReachTwitterIsReportedAsNotSent() {
        // A bare activity is enough here: UtilTwitter.sendMessage only needs an Activity and the
        // Twitter client.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Offline: nothing answers at Twitter's address.
        Twitter offline = new TwitterFactory(new ConfigurationBuilder().setRestBaseURL("http://127.0.0.1:1/")
                .setOAuthConsumerKey("key").setOAuthConsumerSecret("secret")
                .setOAuthAccessToken(StubAccount.get("twitter.id") + "-t12").setOAuthAccessTokenSecret("secret")
                .build()).getInstance();
        // A one-element array so the lambda can write the callback's text back to the test.
        String[] error = {"no answer"};
        UtilTwitter.sendMessage(activity, offline, 200000101L, "Hi", sent -> error[0] = sent);
        // Waits until the callback has run and replaced the marker text; it must then hand over a
        // non-empty text.
        TestSupport.waitFor(() -> !"no answer".equals(error[0]));
        assertFalse(AppUtil.isEmpty(error[0]));
    }

    @Test
    public void pushesOpenFriendRequestsToAcceptOrDeclineAndTheChat() {
        String samName = "Sam" + System.nanoTime();
        String sam = register(samName);
        String alex = register("Alex" + System.nanoTime());
        String me = register("Dana" + System.nanoTime());
        // Two pending invites for Dana, from Sam and from Alex, so that accepting one and
        // declining the other can each be checked.
        call(sam, R.string.url_friend_invite, new InFriendInvite(ui(me), "Let's be friends"));
        call(alex, R.string.url_friend_invite, new InFriendInvite(ui(me), "Hi"));
        MainActivity activity = start(me);

        // The push ID of a friend request is the inviter's UI: the screen shows them and their message.
        activity.sendBroadcast(gcm("2", String.valueOf(ui(sam)), samName + " wants to be your friend"));
        // Type "2" is the friend-request push; Show opens the request of the user whose UI is the
        // ID.
        showPush();
        assertTrue(current(activity) instanceof FriendRequestFragment);
        TestSupport.waitFor(() -> samName.equals(text(activity, R.id.fr_friend_request_name_tv)));
        assertEquals("Let's be friends", text(activity, R.id.fr_friend_request_message_tv));
        assertEquals("50 KP", text(activity, R.id.fr_friend_request_karma_tv));
        activity.findViewById(R.id.fr_friend_request_accept_btn).performClick();
        TestSupport.waitFor(() -> "You are friends now".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current(activity) instanceof HomeFragment);
        // Checked on the server through Dana's friend list, not just through the toast.
        assertEquals(Collections.singletonList(samName), friendNames(me));

        activity.sendBroadcast(gcm("2", String.valueOf(ui(alex)), "Alex wants to be your friend"));
        showPush();
        TestSupport.waitFor(() -> "Hi".equals(text(activity, R.id.fr_friend_request_message_tv)));
        activity.findViewById(R.id.fr_friend_request_decline_btn).performClick();
        assertTrue(current(activity) instanceof HomeFragment);
        // Declining leaves Alex out, so the friend list still holds only Sam.
        assertEquals(Collections.singletonList(samName), friendNames(me));

        // The push ID of a message is the sender's UI; the chat takes their name from the messages.
        call(sam, R.string.url_message_send, new InMessageSend(ui(me), "Welcome aboard"));
        // The chat title comes from the loaded messages; the assertions below check that it names
        // Sam.
        activity.sendBroadcast(gcm("1", String.valueOf(ui(sam)), samName + ": Welcome aboard"));
        showPush();
        assertTrue(current(activity) instanceof ChatFragment);
        ListView chat = waitForRows(activity, R.id.fr_chat_lv, 1);
        assertEquals("Welcome aboard", text(chat.getChildAt(0), R.id.first_interlocutor_message));
        assertEquals(samName, activity.getActionBar().getTitle());
    }

    /** The contacts provider of a phone with three people, two of them with a mobile number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Three contacts in any order of projection or sort, all columns as strings; Kim
            // Noone's HAS_PHONE_NUMBER is "0".
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                people.addRow(new Object[]{"3", "Lee Marsh", "1"});
                people.addRow(new Object[]{"2", "Kim Noone", "0"});
                people.addRow(new Object[]{"1", "Jo Banks", "1"});
                return people;
            }
            // The selection text is ignored; the caller must pass the contact id as the first
            // selection argument. For example, {"1"} gives Jo's mobile and home rows, {"3"} gives
            // Lee's one mobile row, {"2"} gives none.
            if (uri.equals(Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
                Object[][] all = {{"1", "+15035550101", Phone.TYPE_MOBILE}, {"1", "+15035550199", Phone.TYPE_HOME},
                        {"3", "+15035550133", Phone.TYPE_MOBILE}};
                for (Object[] phone : all) {
                    if (phone[0].equals(args[0])) {
                        phones.addRow(phone);
                    }
                }
                return phones;
            }
            // Any other URI gets no cursor.
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- helpers ----

    /** The app's start for a signed-in user: the launcher checks the token and opens MainActivity. */
    private MainActivity start(String token) {
        // Stored before WelcomeActivity is built, since the launcher checks this token.
        Preferences.setT(token);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        // Polls until WelcomeActivity has asked to start the next activity.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        // Built from the very intent WelcomeActivity started, so its extras reach MainActivity.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                shadow.getNextStartedActivity()).setup();
        // Kept so tearDown() can close it even if the test fails later.
        started.add(app);
        return app.get();
    }

    /** A fresh e-mail account (the name is its login, so it must be new too); returns its token. */
    private static String register(String username) {
        // A new e-mail per call from TestSupport, with a fixed password; the returned token is
        // what start() and request() use.
        return TestSupport.register(username, TestSupport.uniqueEmail("friends"), "secret1");
    }

    /** Drawer row 3. */
    private static void openFriends(MainActivity activity) {
        // Position 3 with id 3 clicks the drawer row directly; the null view is allowed by
        // performItemClick.
        activity.<ListView>findViewById(R.id.left_drawer).performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
    }

    /** "The account is absent" dialog of the add-friends screen: sign in. */
    private static void confirmAccountDialog() {
        // Idling first lets a dialog that was posted get shown; idling after lets the sign-in that
        // the click starts run.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The push dialog of the open app: Show. */
    private static void showPush() {
        // Waits for a showing dialog that has the push dialog's Show button, so other dialogs are
        // not mistaken for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_push_btn_show) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_push_btn_show).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> friendNames(String token) {
        List<String> names = new ArrayList<>();
        // The friend list as the server returns it for this token, in its order.
        for (UserShortInfo friend : ((OutFriendList) request(token, R.string.url_friend_list, new In(),
                OutFriendList.class)).friends) {
            names.add(friend.Username);
        }
        return names;
    }

    private static String name(ListView list, int row) {
        // The row index is a visible child index, so the list must be scrolled so that row is on
        // screen.
        return text(list.getChildAt(row), R.id.fr_friends_add_list_item_name);
    }

    private static View addButton(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.fr_friends_add_list_item_add_button);
    }

    /** A GCM delivery as Google Play services hands it to the app's receiver. */
    private static Intent gcm(String type, String id, String alert) {
        // The action GCM uses to deliver a message; "type" picks the push kind and "ID" the user
        // it concerns.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type).putExtra("ID", id).putExtra("alert", alert);
    }

    private static Out call(String token, int url, In in) {
        return request(token, url, in, Out.class);
    }

    /** One request through the app's own Web client, as the user with this token. */
    private static Out request(String token, int url, In in, Class<? extends Out> type) {
        // Sets the token on the caller's request object, so an In object carries the last token it
        // was sent with.
        in.T = token;
        Out out = Web.getInstance().request(AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(url),
                in, type);
        // Any setup call the server rejects fails the test here, instead of later in the UI.
        assertEquals(0, out.status.Code);
        return out;
    }

    private static int ui(String token) {
        // The server returns UI as a string; it is parsed to an int for the request objects that
        // take it.
        return Integer.parseInt(((UserShortInfo) request(token, R.string.url_user_get, new InUserGet(),
                UserShortInfo.class)).UI);
    }

    private static List<IcMessage> messages(String token, int with) {
        return ((OutMessageList) request(token, R.string.url_message_list, new InMessageList(with),
                OutMessageList.class)).messages;
    }

    private static Fragment current(MainActivity activity) {
        // Idling first commits pending fragment transactions, so the lookup sees the fragment the
        // last click opened.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ListView waitForRows(Activity activity, int id, int rows) {
        TestSupport.waitFor(() -> {
            ListView list = activity.findViewById(id);
            // Both checks are needed: the adapter count can be right before the rows are laid out
            // as child views.
            return list != null && list.getAdapter() != null && rows(list) == rows && list.getChildCount() >= rows;
        });
        return activity.findViewById(id);
    }

    private static int rows(ListView list) {
        // The footer with the "more" button is counted by the adapter, so it is taken off.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
