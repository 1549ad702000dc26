/*
 * Base for success fragments that counts send and rate events to decide when to prompt for an app
 * rating. It then shows the rating dialog, whose selection leads to the subclass's done handler.
 */
package com.ic.fragment;

import android.support.v4.app.Fragment;

import com.ic.gui.widgets.DialogRateApp;
import com.ic.objects.RateAppObject;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

public abstract class ParentSuccessFragment extends Fragment {
    protected static final int TYPE_SEND = 0;
    protected static final int TYPE_RATE = 1;

    private static final int REQUIRED_COUNT = 5;

    /**
     * Unless the user already rated or cancelled, this counts one event and saves it. It returns
     * true once either counter reaches 5, such as on the fifth send. Any type other than TYPE_SEND
     * counts as a rate, and a missing saved object starts from a fresh one.
     */
    protected boolean isTimeForRateApp(int type) {
        boolean isTime = false;
        RateAppObject rateAppObject = Preferences.getRateAppObject();
        if (rateAppObject == null)
            rateAppObject = new RateAppObject();
        if (!(rateAppObject.isRated || rateAppObject.isCanceled)) {
            if (type == TYPE_SEND)
                rateAppObject.sentMediaCounter++;
            else
                rateAppObject.rateMediaCounter++;
            if (rateAppObject.sentMediaCounter >= REQUIRED_COUNT || rateAppObject.rateMediaCounter >= REQUIRED_COUNT)
                isTime = true;
            Preferences.setRateAppObject(rateAppObject);
        }
        return isTime;
    }

    protected void showRateAppDialog() {
        DialogRateApp dialogRateApp = new DialogRateApp(AppUtil.getLastActivity(),
                new DialogRateApp.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected() {
                        // Choosing an item in the dialog ends the screen the same way the done
                        // button does.
                        onDoneButtonClick();
                    }
                });
        dialogRateApp.show();
    }

    protected abstract void onDoneButtonClick();

}
