/*
 * Builds a chat list row that shows one IcMessage beside one sender profile. Subclasses supply the
 * layout, the view ids and the row type. getView inflates the layout once and caches the child
 * views in a ViewHolder stored as the view's tag. It then binds the message text, an optional day
 * header, the send time and the avatar with its karma ring, whether the view is new or reused.
 */
package com.ic.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperTime;
import com.ic.objects.IcMessage;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

public abstract class AbstractInterlocutor implements Row {

    private final LayoutInflater inflater;
    protected final IcMessage message;
    /**
     * The typeface is loaded from the app assets each time a row is constructed.
     */
    private Typeface fontRegular;
    /**
     * Holds the holder bound by the most recent getView call.
     */
    private ViewHolder holder;
    private UserShortInfo profile;

    public AbstractInterlocutor(Context context, IcMessage message, UserShortInfo profile) {
        this.message = message;
        this.profile = profile;
        this.inflater = LayoutInflater.from(context);
        fontRegular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue.ttf");
    }

    @Override
    public int getViewType() {
        return getRowType();
    }

    @Override
    public View getView(View convertView) {
        // A view is inflated only when there is none to reuse. A reused view's tag is cast and
        // used as is, so callers should pass only views that came from a row with the same view
        // type.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(getLayoutId(), null);
            holder.userIcon = (ImageView) convertView.findViewById(getViewIconId());
            holder.message = (TextView) convertView.findViewById(getViewMessageId());
            holder.date = (TextView) convertView.findViewById(getViewDateId());
            holder.time = (TextView) convertView.findViewById(getViewTimeId());

            // The typeface is set only when the view is inflated, and it stays on the view when
            // the view is reused.
            holder.date.setTypeface(fontRegular);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.message.setText(message.Message);
        // set date
        if (message.isNewDay) {
            holder.date.setVisibility(View.VISIBLE);
            // The server send time is converted to local time, then reformatted from the server
            // time format into the chat date format. The time below uses the same steps with the
            // time format.
            holder.date.setText(HelperCommon.getFormatedDate(HelperTime.convertServerDateToLocal(message.sendTime), AppUtil.getStringRes(R.string.chat_server_time_format), AppUtil.getStringRes(R.string.chat_date_format)));
        } else {
            holder.date.setVisibility(View.GONE);
        }

        //set time

        holder.time.setText(HelperCommon.getFormatedDate(HelperTime.convertServerDateToLocal(message.sendTime), AppUtil.getStringRes(R.string.chat_server_time_format), AppUtil.getStringRes(R.string.chat_time_format)));

        // The avatar, the Fulfilled count and the Rating come from the profile given to the
        // constructor, not from the message.
        HelperImage.setRoundImageWithKarma(holder.userIcon, profile.avatar, profile.Fulfilled, profile.Rating, true, Constants.SIZE_100, false, null, AppUtil.getColorRes(R.color.circle_karma_background_gray));

        return convertView;
    }

    public IcMessage getMessage() {
        return message;
    }

    /**
     * getViewType returns this value, so each distinct layout needs a distinct number.
     */
    protected abstract int getRowType();

    protected abstract int getLayoutId();

    protected abstract int getViewIconId();

    protected abstract int getViewMessageId();

    protected abstract int getViewDateId();

    protected abstract int getViewTimeId();

    /**
     * Caches the child views so that reused rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView message;
        ImageView userIcon;
        TextView date;
        TextView time;
    }


}
