/*
 * Shows and extends a one-to-one conversation. onCreateView reads who the other user is from the
 * arguments, sets the title and loads the full message list, and every load builds a fresh
 * ChatAdapter. Sending posts the text; on success it is appended to the current adapter locally,
 * or the list is reloaded when none has loaded yet. Between onResume and onPause the fragment sets
 * AppUtil.isChatActivityRunning and listens for the new-message broadcast, which triggers a silent
 * full reload.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ic.R;
import com.ic.adapter.ChatAdapter;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperRequest;
import com.ic.objects.IcMessage;
import com.ic.objects.InMessageList;
import com.ic.objects.InMessageSend;
import com.ic.objects.Out;
import com.ic.objects.OutMessageList;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;

/**
 * Conversation with the user passed under "extra_user_short_info", or, from push type 1, with the
 * user whose UI is "extra_push_id". While the chat is visible, message pushes arrive as the
 * "NEW_MESSAGE_RECEIVED" broadcast (PushMessageReceiver) and reload the list.
 */
public class ChatFragment extends Fragment {

    private FragmentActivity activity;
    private UserShortInfo interlocutor;
    private ListView listView;
    private EditText etMessage;
    private ChatAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * The broadcast's content is ignored: any new message reloads the whole conversation without a
     * dialog.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_chat, container, false);
        activity = getActivity();
        // One dialog is shared by the first load and by every send, while broadcast-driven reloads
        // pass null.
        progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);
        getExtras();
        initActionBar();

        listView = (ListView) rootView.findViewById(R.id.fr_chat_lv);
        etMessage = (EditText) rootView.findViewById(R.id.fr_chat_et);
        rootView.findViewById(R.id.fr_chat_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Only the first load shows the progress dialog.
        loadMessages(progressDialog);
        return rootView;
    }

    private void getExtras() {
        Bundle bundle = getArguments();
        // The arguments must carry one of the two keys: a full profile, or just the UI from a
        // push.
        if (bundle.containsKey(Constants.EXTRA_USER_SHORT_INFO)) {
            interlocutor = bundle.getParcelable(Constants.EXTRA_USER_SHORT_INFO);
        } else {
            // From a push only the UI is known; the rest comes with the messages.
            interlocutor = new UserShortInfo();
            interlocutor.UI = bundle.getString(Constants.EXTRA_PUSH_ID);
        }
    }

    private void initActionBar() {
        // A chat opened from a push has no Username yet, so it shows the generic title until
        // takeInterlocutorFrom supplies one.
        String title = !AppUtil.isEmpty(interlocutor.Username) ? interlocutor.Username
                : activity.getString(R.string.fr_chat_title);
        // Any host other than MainActivity is cast to ResponseActivity, which receives this
        // fragment so that the home button reaches onOptionsItemSelected below.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).initActionBar(true, title, null, false, false);
        } else {
            ((ResponseActivity) activity).initActionBar(true, title, this, true);
        }
    }

    /**
     * Loads the whole conversation and rebuilds the list. A null dialog loads silently.
     */
    private void loadMessages(ProgressDialog progressDialog) {
        // interlocutor.UI has to be a decimal integer string, since it is parsed on each request.
        Requester.messageList(new InMessageList(Integer.parseInt(interlocutor.UI)), progressDialog,
                new Web.RequestTaskCompleteListener<OutMessageList>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        // An invalid response leaves the current list and adapter as they were.
                        if (HelperRequest.isResponseValid(result, activity, null)) {
                            ArrayList<IcMessage> messages = ((OutMessageList) result).messages;
                            takeInterlocutorFrom(messages);
                            // A new adapter is built on each load, and selecting count - 1 scrolls
                            // to the newest message at the bottom.
                            adapter = new ChatAdapter(activity, messages, interlocutor);
                            listView.setAdapter(adapter);
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    }
                });
    }

    /**
     * Opened from a push, the chat knows only the UI: the profile is taken from a message the
     * other user sent.
     */
    private void takeInterlocutorFrom(ArrayList<IcMessage> messages) {
        // Once a Username is known, from the arguments or from an earlier load, later reloads keep
        // the profile.
        if (!AppUtil.isEmpty(interlocutor.Username)) {
            return;
        }
        for (IcMessage message : messages) {
            // The first message not of the own-message type that carries a user supplies the
            // profile; if there is none, the generic title stays.
            if (message.Messagetype != ChatAdapter.MESSAGE_TYPE_MY && message.user != null) {
                interlocutor = message.user;
                initActionBar();
                return;
            }
        }
    }

    private void sendMessage() {
        // Trimmed so whitespace-only input counts as blank; the trimmed text is both sent and
        // appended.
        final String text = etMessage.getText().toString().trim();
        if (AppUtil.isEmpty(text)) {
            AppUtil.showLongToast(R.string.message_cannot_be_blank);
            return;
        }
        Requester.messageSend(new InMessageSend(Integer.parseInt(interlocutor.UI), text), progressDialog,
                new Web.RequestTaskCompleteListener<Out>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, activity, null)) {
                            etMessage.setText("");
                            // Appending locally avoids a round trip. The adapter is still null if
                            // no load has succeeded, so a silent reload then fetches everything,
                            // including the message just sent.
                            if (adapter != null) {
                                adapter.addMessage(text);
                            } else {
                                loadMessages(null);
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag and the receiver are set here and cleared in onPause, so they hold only while
        // the chat is in the foreground.
        AppUtil.isChatActivityRunning = true;
        activity.registerReceiver(newMessageReceiver, new IntentFilter("NEW_MESSAGE_RECEIVED"));
    }

    @Override
    public void onPause() {
        AppUtil.isChatActivityRunning = false;
        activity.unregisterReceiver(newMessageReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ResponseActivity hands the home button to its fragments; MainActivity handles it.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
