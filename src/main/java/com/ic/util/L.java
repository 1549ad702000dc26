package com.ic.util;

import android.util.Log;

/**
 * Logcat helper, silent unless the app is debuggable. The tag is the calling class and the message
 * starts with the calling method. String.format runs only when args are given, so messages holding
 * '%' (e.g. URLs) can be passed alone.
 */
public class L {

    /**
     * Index of the caller of v/d/i/w/e in a stack trace taken in log(): log, the public method,
     * its caller.
     */
    private static final int CALLER_DEPTH = 2;

    public static void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void w(Throwable t) {
        log(Log.WARN, t, null);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, t, null);
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        if (!AppUtil.isDebuggable()) {
            return;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[CALLER_DEPTH];
        String className = caller.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1);
        if (message != null && args != null && args.length > 0) {
            message = String.format(message, args);
        }
        message = caller.getMethodName() + ": " + (message != null ? message : "");
        if (t != null) {
            message += "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, message);
    }
}
