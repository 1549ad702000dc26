/*
 * Profile location parsed by Gson; its name becomes the reported location text.
 */
package com.ic.social;

public class FacebookLocation {
    public long id;
    public String name;
}
