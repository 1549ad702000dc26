/*
 * Shows one friend invitation and lets the user accept or decline it. onCreateView parses the
 * inviter's UI from the arguments, wires both buttons and requests the invitation. When the
 * response is valid, showInvite fills in the avatar, name, address, karma and message. Accept
 * sends friendAccept for the same UI and leaves the screen only after it succeeds; both requests
 * share one progress dialog.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.objects.IcInvite;
import com.ic.objects.InFriendAccept;
import com.ic.objects.InFriendInviteMessage;
import com.ic.objects.Out;
import com.ic.objects.OutFriendMessage;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Friend invitation opened from push type 2: "extra_push_id" is the inviter's UI. Accept makes
 * the two users friends and goes back; Decline only goes back.
 */
public class FriendRequestFragment extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * The inviter's UI, parsed once; the push argument must be a decimal integer string.
     */
    private int fromUI;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_friend_request, container, false);
        mainActivity = (MainActivity) getActivity();
        // The host is always cast to MainActivity, with a fixed title and no fragment passed for
        // home handling.
        mainActivity.initActionBar(true, mainActivity.getString(R.string.notification_friend_request), null, false, false);
        progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);
        fromUI = Integer.parseInt(getArguments().getString(Constants.EXTRA_PUSH_ID));

        rootView.findViewById(R.id.fr_friend_request_accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptInvite();
            }
        });
        rootView.findViewById(R.id.fr_friend_request_decline_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline sends no request; it only leaves this screen.
                mainActivity.onBackPressed();
            }
        });
        loadInvite();
        return rootView;
    }

    private void loadInvite() {
        Requester.friendInviteMessage(new InFriendInviteMessage(fromUI), progressDialog,
                new Web.RequestTaskCompleteListener<OutFriendMessage>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                            // from_invite carries both the inviter's profile and the invitation
                            // text.
                            showInvite(((OutFriendMessage) result).from_invite);
                        }
                    }
                });
    }

    private void showInvite(IcInvite invite) {
        UserShortInfo inviter = invite.inviter_info;
        // The avatar is drawn with a karma ring built from Fulfilled and Rating, sized at half the
        // display width, so a 1080-pixel-wide screen gives 540.
        HelperImage.setRoundImageWithKarma((ImageView) rootView.findViewById(R.id.fr_friend_request_avatar_iv),
                inviter.avatar, inviter.Fulfilled, inviter.Rating, false,
                mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, false, null,
                AppUtil.getColorRes(R.color.circle_karma_background_gray));
        ((TextView) rootView.findViewById(R.id.fr_friend_request_name_tv)).setText(inviter.Username);
        ((TextView) rootView.findViewById(R.id.fr_friend_request_address_tv)).setText(inviter.Address);
        ((TextView) rootView.findViewById(R.id.fr_friend_request_karma_tv))
                .setText(mainActivity.getString(R.string.fr_friend_request_karma, inviter.Karma));
        ((TextView) rootView.findViewById(R.id.fr_friend_request_message_tv)).setText(invite.invite_message);
    }

    private void acceptInvite() {
        Requester.friendAccept(new InFriendAccept(fromUI), progressDialog, new Web.RequestTaskCompleteListener<Out>() {
            @Override
            public void onTaskComplete(Out result) {
                // On an invalid response the screen stays open, so the user can press Accept
                // again.
                if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                    AppUtil.showLongToast(R.string.fr_friend_request_accepted);
                    mainActivity.onBackPressed();
                }
            }
        });
    }
}
