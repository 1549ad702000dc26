package com.ic.objects;

public class InAuth extends DeviceInfo{
    public String username;
    public String FI;		// First Time of use in both server and client utc time
    public String TI;		// Token Time normally equal to the FirstTime
    public String GI;		// Generated internaly as follows, TI plus Lat plus Lon.
    public String address;
    public String avatar;
    public String avatar_type;
    public String login;
    public String pass;
    public String email;

    public InAuth() {}
    public InAuth(String fi,String ti,String gi,String pass,String username,String login, String address, String email,String avatar,String avatar_type) {
        // super() fills os, deviceID and pushID from the current device.
        super();
        this.FI = fi;
        this.TI = ti;
        this.GI = gi;
        this.pass = pass;
        this.username = username;
        this.login = login;
        this.address = address;
        this.email = email;
        this.avatar = avatar;
        this.avatar_type = avatar_type;
    }
    /**
     * This form sets login to the same value as username.
     */
    public InAuth(String pass,String username,String address,String email) {
        super();
        this.pass = pass;
        this.username = username;
        this.login = username;
        this.address = address;
        this.email = email;
    }
    /**
     * Only FI is set here; every other profile field stays null.
     */
    public InAuth(String fi) {
        super();
        this.FI = fi;
    }
}
