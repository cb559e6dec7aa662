/*
 * Static pass-throughs to android.util.Log at debug, info, warn and error level. The one-argument
 * forms hand TAG to the two-argument forms. The Throwable form of e logs the exception's toString
 * as the message, together with its stack trace.
 */
package com.gensee.utils;

import android.util.Log;

/**
 * The library's log, over android.util.Log; the forms without a tag log under "GenseeLog".
 */
public class GenseeLog {
    private static final String TAG = "GenseeLog";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, e.toString(), e);
    }
}
