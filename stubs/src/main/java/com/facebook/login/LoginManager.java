// Stand-in for the Facebook Android SDK's LoginManager: a login signs in the account described by
// stub_account.properties (facebook.id) with the permissions asked for, and reports success, posted on the
// main looper, to the callback registered last (each UtilFacebook registers its own just before it logs
// in). No Facebook activity is started. Not the real SDK.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.ic.stubs.StubAccount;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final Set<String> granted = new HashSet<>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A second login (publish after read) keeps the permissions granted before.
                Set<String> all = new HashSet<>(granted);
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null) {
                    all.addAll(current.getPermissions());
                }
                AccessToken.setCurrentAccessToken(new AccessToken(StubAccount.get("facebook.id"), all));
                if (target != null) {
                    target.onSuccess(new LoginResult(granted));
                }
            }
        });
    }
}
