package com.ic;

import android.app.Application;

import com.ic.util.AppUtil;

/**
 * Hands the application context to AppUtil before any activity, service or receiver runs, since
 * several classes read resources through AppUtil in their static initialisers.
 */
public class IcApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.init(getApplicationContext());
    }
}
