/*
 * Acts as an in-layout popup: it shows and hides an existing layout inside the given view instead
 * of opening a window, and tapping the text hides it.
 */
package com.ic.helper;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ic.R;

public class CustomPopupWindow {

    private RelativeLayout llPopup;

    public CustomPopupWindow(View view, String myText) {
        // Both ids must exist under view: if the text view is missing, findViewById returns null
        // and setText throws.
        llPopup = (RelativeLayout) view.findViewById(R.id.popup_window_ll);

        TextView tvText = (TextView) view.findViewById(R.id.popup_window_text);
        tvText.setText(myText);

        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void show() {
        llPopup.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        llPopup.setVisibility(View.GONE);
    }

}
