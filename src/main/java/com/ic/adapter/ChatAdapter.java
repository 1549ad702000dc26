/*
 * Turns a conversation's messages into chat list rows, choosing a sender-side or interlocutor-side
 * row for each message and flagging where a new calendar day begins. The constructor snapshots the
 * current user's profile from Preferences and then builds every row at once. addMessage later
 * appends an outgoing message stamped with the current time in UTC and refreshes the list. Day
 * breaks are found by reducing two neighbouring send times to date-only strings and comparing
 * them. Rows render themselves, so getView and the view-type methods just delegate to the Row
 * objects.
 */
package com.ic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ic.R;
import com.ic.chat.AbstractInterlocutor;
import com.ic.chat.InterlocutorRow;
import com.ic.chat.Row;
import com.ic.chat.RowType;
import com.ic.chat.UserRow;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperTime;
import com.ic.objects.IcMessage;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private final Context context;
	private List<Row> rows;
	public static final int MESSAGE_TYPE_MY = 1;
	/**
	 * Only a temporary while rows are built; afterwards it holds the last row created.
	 */
	private AbstractInterlocutor row;
	private UserShortInfo myUser;
	private UserShortInfo interlocutor;

	public ChatAdapter(Context context, List<IcMessage> messagesWithContact, UserShortInfo interlocutor) {
		this.context = context;
		this.interlocutor = interlocutor;

		// A snapshot taken once, so later preference changes don't reach rows already built or
		// added.
		myUser = new UserShortInfo();
		myUser.UI = Preferences.getUI();
		myUser.avatar = Preferences.getAvatar();
		myUser.Fulfilled = Preferences.getFulfilled();
		myUser.Rating = Preferences.getRating();
		myUser.Karma = Preferences.getKarma();

		apportionMessages(messagesWithContact);
	}

	private void apportionMessages(List<IcMessage> messagesWithContact) {
		rows = new ArrayList<Row>();
		for (int i = 0; i < messagesWithContact.size(); i++) {

			// The first message always counts as a new day, so a list with one message still
			// carries the flag.
			if (i == 0) {
				messagesWithContact.get(i).isNewDay = true;
			} else {
				// Each message is compared with the one before it in list order, so day breaks are
				// only right if the input is sorted by send time.
				messagesWithContact.get(i).isNewDay = isNewDayMessage(messagesWithContact.get(i - 1).sendTime, messagesWithContact.get(i).sendTime);
			}

			// Any Messagetype other than 1 is treated as coming from the interlocutor.
			if (messagesWithContact.get(i).Messagetype == MESSAGE_TYPE_MY) {
				row = new UserRow(context, messagesWithContact.get(i), myUser);
			} else {
				row = new InterlocutorRow(context, messagesWithContact.get(i), interlocutor);
			}
			rows.add(row);
		}
	}

	/**
	 * Both times are converted from server to local time and then reformatted with the chat date
	 * format; two times on the same local date give equal strings, so the result is false.
	 */
	private boolean isNewDayMessage(String startDate, String endDate) {
		String dateTimeOne = HelperCommon.getFormatedDate(HelperTime.convertServerDateToLocal(startDate), AppUtil.getStringRes(R.string.chat_server_time_format), AppUtil.getStringRes(R.string.chat_date_format));
		String dateTimeTwo = HelperCommon.getFormatedDate(HelperTime.convertServerDateToLocal(endDate), AppUtil.getStringRes(R.string.chat_server_time_format), AppUtil.getStringRes(R.string.chat_date_format));

		return !dateTimeOne.equals(dateTimeTwo);
	}

	public void addMessage(String message) {
		IcMessage messageObj = new IcMessage(message, MESSAGE_TYPE_MY);

		Calendar calendar = Calendar.getInstance();
		// Stored in the same UTC string form as server times so isNewDayMessage can convert it the
		// same way.
		String sendTime = HelperTime.convertDateToUTCString(calendar.getTime());
		messageObj.sendTime = sendTime;

		// An empty chat means the new message starts the day.
		if (getCount() == 0) {
			messageObj.isNewDay = true;
		} else {
			// The cast holds because every row this adapter creates is a UserRow or an
			// InterlocutorRow, both assigned to AbstractInterlocutor.
			AbstractInterlocutor lastRow = (AbstractInterlocutor) getItem(getCount() - 1);
			IcMessage lastMessage = lastRow.getMessage();
			messageObj.isNewDay = isNewDayMessage(lastMessage.sendTime, sendTime);
		}

		rows.add(new UserRow(context, messageObj, myUser));
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// One view type per RowType value, so the list recycles a view only between rows of the
		// same kind.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).getViewType();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return rows.get(position).getView(convertView);
	}
}
