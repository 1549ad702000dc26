/*
 * Configures the chat row for the first interlocutor. It points the shared binding logic at the
 * first_interlocutor_row layout and its view ids.
 */
package com.ic.chat;

import android.content.Context;

import com.ic.R;
import com.ic.objects.IcMessage;
import com.ic.objects.UserShortInfo;

public class InterlocutorRow extends AbstractInterlocutor {

    public InterlocutorRow(Context context, IcMessage message, UserShortInfo profile) {
        super(context, message, profile);
    }

    @Override
    protected int getRowType() {
        // Ordinal 0. Reordering the RowType constants would change the view type this row reports.
        return RowType.FIRST_INTERLOCUTOR.ordinal();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.first_interlocutor_row;
    }

    @Override
    protected int getViewIconId() {
        return R.id.first_interlocutor_icon;
    }

    @Override
    protected int getViewMessageId() {
        return R.id.first_interlocutor_message;
    }

    @Override
    protected int getViewDateId() {
        return R.id.first_interlocutor_date_tv;
    }

    @Override
    protected int getViewTimeId() {
        return R.id.first_interlocutor_time_tv;
    }

}
