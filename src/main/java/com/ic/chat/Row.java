/*
 * Contract for a chat list entry: it reports a view type number and returns a view, given an
 * optional reused one.
 */
package com.ic.chat;

import android.view.View;

public interface Row {
    public int getViewType();
    public View getView(View convertView);

}
