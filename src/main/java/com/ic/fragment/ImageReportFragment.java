/*
 * Collects a free-text complaint about a request and posts it with the request's RI through
 * Requester.requestReportReq. onCreateView inflates the shared report layout, sets the action bar,
 * reads the RequestFullInfo passed as an argument and wires the send button. sendReport then
 * checks the trimmed text and, once the server answer passes HelperRequest.isResponseValid, leaves
 * the screen through the activity's back handling.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperRequest;
import com.ic.objects.InRequestReportReq;
import com.ic.objects.Out;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Reports a request (opened from its image, 25). On success it toasts and goes back.
 */
public class ImageReportFragment extends Fragment {

    private View rootView;
    private MainActivity mainActivity;
    private RequestFullInfo requestFullInfo;
    private EditText messageEt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_report, container, false);
        // The cast assumes this screen is opened only from MainActivity; ImageFragment shows its
        // report button only there.
        mainActivity = (MainActivity) getActivity();
        mainActivity.initActionBar(true, getString(R.string.fr_image_report_title), null, false, false);
        requestFullInfo = getArguments().getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);

        ((TextView) rootView.findViewById(R.id.fr_report_prompt_tv)).setText(R.string.fr_image_report_prompt);
        messageEt = (EditText) rootView.findViewById(R.id.fr_report_et);
        rootView.findViewById(R.id.fr_report_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
        return rootView;
    }

    private void sendReport() {
        // Trimming means a message of only spaces counts as blank and is refused before any
        // request is made.
        String message = messageEt.getText().toString().trim();
        if (AppUtil.isEmpty(message)) {
            AppUtil.showLongToast(R.string.message_cannot_be_blank);
            return;
        }
        AppUtil.hideKeyboard(messageEt);
        // A new progress dialog is made for each send and handed to the Requester together with
        // the listener.
        Requester.requestReportReq(new InRequestReportReq(requestFullInfo.RI, message),
                AppUtil.getProgressDialog(mainActivity, R.string.loading_),
                new Web.RequestTaskCompleteListener<Out>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        // When the answer is not valid, nothing here runs, so the typed message
                        // stays on screen for another try.
                        if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                            AppUtil.showLongToast(R.string.fr_report_sent);
                            mainActivity.onBackPressed();
                        }
                    }
                });
    }
}
