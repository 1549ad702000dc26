/*
 * Configures the chat row for the second interlocutor. It points the shared binding logic at the
 * second_interlocutor_row layout and its view ids.
 */
package com.ic.chat;

import android.content.Context;

import com.ic.R;
import com.ic.objects.IcMessage;
import com.ic.objects.UserShortInfo;

public class UserRow extends AbstractInterlocutor {


    public UserRow(Context context, IcMessage message, UserShortInfo profile) {
        super(context, message, profile);
    }

    @Override
    protected int getRowType() {
        // Ordinal 1, which differs from the first interlocutor's 0, so the two layouts are not
        // mixed up when views are reused.
        return RowType.SECOND_INTERLOCUTOR.ordinal();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.second_interlocutor_row;
    }

    @Override
    protected int getViewIconId() {
        return R.id.second_interlocutor_icon;
    }

    @Override
    protected int getViewMessageId() {
        return R.id.second_interlocutor_message;
    }

    @Override
    protected int getViewDateId() {
        return R.id.second_interlocutor_date_tv;
    }

    @Override
    protected int getViewTimeId() {
        return R.id.second_interlocutor_time_tv;
    }

}
