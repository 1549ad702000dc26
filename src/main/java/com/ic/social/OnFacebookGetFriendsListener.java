/*
 * Hosts implement this to receive the parsed Facebook friends list.
 */
package com.ic.social;

import java.util.ArrayList;

public interface OnFacebookGetFriendsListener {
    public void onGetFacebookFriends(ArrayList<FacebookProfile> list);
}
