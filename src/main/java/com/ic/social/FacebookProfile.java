/*
 * One Graph profile parsed by Gson, so each field name must match its JSON key exactly, for
 * example first_name.
 */
package com.ic.social;

public class FacebookProfile {
    public String id;
    public String email;
    public String first_name;
    public String gender;
    public String link;
    public String locale;
    public FacebookLocation location;
    public String updated_time;
    public boolean verified;
    public float timezone;
    public String name;
    public String last_name;

}
