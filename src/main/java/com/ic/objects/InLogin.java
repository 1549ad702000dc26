/*
 * Carries the login and password, plus the device fields that DeviceInfo sets when the object is
 * created.
 */
package com.ic.objects;

public class InLogin extends DeviceInfo{
    public String login;
    public String pass;

    public InLogin(String login,String pass) {
        super();
        this.login = login;
        this.pass = pass;
    }
}
