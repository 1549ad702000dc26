/*
 * Sends a written complaint about the response at the end of ResponseActivity's list, keyed by its
 * SI. The view reuses the shared report layout with a response-specific prompt, and sendReport
 * refuses blank text before posting. After a valid server answer, hasMoreResponsesAfterRemoveLast
 * decides between opening a fresh ResponseFragment and calling openMainActivity.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperRequest;
import com.ic.objects.InRequestReport;
import com.ic.objects.Out;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Reports the current response (ResponseActivity code 1). On success the next response is shown,
 * or the main screen when none is left.
 */
public class ResponseReportFragment extends Fragment {

    private View rootView;
    private ResponseActivity activity;
    private EditText messageEt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_report, container, false);
        activity = (ResponseActivity) getActivity();
        activity.initActionBar(true, getString(R.string.fr_response_report_title), this, true);

        ((TextView) rootView.findViewById(R.id.fr_report_prompt_tv)).setText(R.string.fr_response_report_prompt);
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
        // Trimming means a message of only spaces is treated as blank and never sent.
        String message = messageEt.getText().toString().trim();
        if (AppUtil.isEmpty(message)) {
            AppUtil.showLongToast(R.string.message_cannot_be_blank);
            return;
        }
        AppUtil.hideKeyboard(messageEt);
        // The SI is read when Send is pressed, so it names whichever response is last at that
        // moment.
        Requester.requestReport(new InRequestReport(activity.getLastResponse().SI, message),
                AppUtil.getProgressDialog(activity, R.string.loading_),
                new Web.RequestTaskCompleteListener<Out>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, activity, null)) {
                            AppUtil.showLongToast(R.string.fr_report_sent);
                            // This branch runs only after a valid answer, so a failed report
                            // leaves the user on this screen to retry.
                            if (activity.hasMoreResponsesAfterRemoveLast()) {
                                // A null bundle is enough because ResponseFragment reads its data
                                // from the activity.
                                HelperFragments.openFragment(activity, Constants.FRAGMENT_RESPONSE, null);
                            } else {
                                activity.openMainActivity();
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ResponseActivity has no home handler of its own.
        if (item.getItemId() == android.R.id.home) {
            // Back is handed to the activity's normal back handling rather than popping anything
            // here.
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
