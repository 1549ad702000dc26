/*
 * Gson target for the friends reply; its data key fills the list.
 */
package com.ic.social;

import java.util.ArrayList;

public class FacebookFriendsResponse {
    public ArrayList<FacebookProfile> data;

}
