/*
 * Shows a three-button rating prompt and records the user's choice in a rate-app object kept in
 * Preferences. The constructor inflates the layout and wires every button to this dialog's own
 * onClick, so the class is both view and listener. Each click loads the stored object, changes one
 * flag or counter, notifies the caller, dismisses, and then writes the object back.
 */
package com.ic.gui.widgets;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ic.R;
import com.ic.objects.RateAppObject;
import com.ic.util.L;
import com.ic.util.Preferences;

public class DialogRateApp extends Dialog implements View.OnClickListener {
    public interface OnItemSelectedListener {
        void onItemSelected();
    }

    public static final int RATE_LATER  = 1;
    public static final int RATE_CANCEL = 2;

    protected Button rateNow;
    protected Button rateLater;
    protected Button rateCancel;

    private OnItemSelectedListener callback;
    private Context context;

    public DialogRateApp(Context context, OnItemSelectedListener callback) {
        // Applies the dialog style before initUI sets the custom content view.
        super(context, R.style.MyAletDialog);
        this.context = context;
        this.callback = callback;

        initUI();
    }

    private void initUI() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setContentView attaches it to the dialog window.
        View v = inflater.inflate(R.layout.dialog_rating_app, null);

        rateNow = (Button) v.findViewById(R.id.dialog_rate_now_btn);
        rateNow.setOnClickListener(this);
        rateLater = (Button) v.findViewById(R.id.dialog_rate_later_btn);
        rateLater.setOnClickListener(this);
        rateCancel = (Button) v.findViewById(R.id.dialog_rate_cancel_btn);
        rateCancel.setOnClickListener(this);

        setContentView(v);
    }

    @Override
    public void onClick(View v) {
        // Loaded fresh on each click and saved after the switch; a click whose id matches no case
        // saves it back unchanged.
        RateAppObject rateObject = Preferences.getRateAppObject();
        switch (v.getId()) {
        case R.id.dialog_rate_now_btn:
            callback.onItemSelected();
            rateApp();
            rateObject.isRated = true;
            dismiss();
            break;
        case R.id.dialog_rate_later_btn:
            rateObject = resetRateObjectCounter(rateObject);
            callback.onItemSelected();
            dismiss();
            break;
        case R.id.dialog_rate_cancel_btn:
            rateObject.isCanceled = true;
            callback.onItemSelected();
            dismiss();
            break;
        }
        Preferences.setRateAppObject(rateObject);
    }

    /**
     * Opens this app's own package on the Play Store web page. The market: link is tried only when
     * no activity can handle the web link, and a failure of that second start is not caught.
     */
    private void rateApp() {
        L.v("rate app called");
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + context.getPackageName()));
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("market://details?id="
                    + context.getPackageName());
            Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(goToMarketIntent);
        }
    }

    /**
     * Zeroes the larger of the two counters and changes the passed object in place, with ties
     * zeroing the sent counter. For example, rate 5 and sent 3 sets rate to 0, while rate 3 and
     * sent 3 sets sent to 0.
     */
    private RateAppObject resetRateObjectCounter(RateAppObject rateObject) {
        if (rateObject.rateMediaCounter > rateObject.sentMediaCounter) {
            rateObject.rateMediaCounter = 0;
        } else {
            rateObject.sentMediaCounter = 0;
        }
        return rateObject;
    }
}
