/*
 * Builds the payload for editing a user's info from one of three sources: a fetched user record
 * plus an avatar type and old and new passwords, an existing InAuth, or only the FI/TI/GI triple.
 * Every constructor sets the session token, which Gson sends under the JSON key T. The first two
 * overwrite the inherited device fields with values from a new DeviceInfo. The first leaves avatar
 * null, and the third takes the token and username from Preferences and leaves the other profile
 * fields null.
 */
package com.ic.objects;

import com.google.gson.annotations.SerializedName;
import com.ic.util.L;
import com.ic.util.Preferences;

public class InEditUserInfo extends InAuth {
    public String pass_old;
    @SerializedName("T")
    public String sessionToken;
    public InEditUserInfo(String sessionToken, OutUserGet user, String avatar_type, String oldPass, String newPass) {
        this.sessionToken = sessionToken;
        this.avatar_type = avatar_type;
        pass = newPass;
        pass_old = oldPass;

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceID = deviceInfo.deviceID;
        os = deviceInfo.os;
        pushID = deviceInfo.pushID;

        address = user.Address;
        email = user.Email;
        FI = user.FI;
        GI = user.GI;
        login = user.Login;
        TI = user.TI;
        username = user.Username;
    }
    public InEditUserInfo(String sessionToken, InAuth user) {
        this.sessionToken = sessionToken;
        this.avatar_type = user.avatar_type;
        this.pass = user.pass;

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceID = deviceInfo.deviceID;
        os = deviceInfo.os;
        pushID = deviceInfo.pushID;

        this.address = user.address;
        this.avatar = user.avatar;
        this.email = user.email;
        this.FI = user.FI;
        this.GI = user.GI;
        this.login = user.login;
        this.TI = user.TI;
        this.username = user.username;
    }

    /**
     * Logs the FI:TI:GI triple it receives.
     */
    public InEditUserInfo(String FI,String TI,String GI) {
    	this.sessionToken = Preferences.getT();
        this.FI = FI;
        this.TI = TI;
        this.GI = GI;

        this.username = Preferences.getUsername();
        L.d(FI+":"+TI+":"+GI);
    }
}
