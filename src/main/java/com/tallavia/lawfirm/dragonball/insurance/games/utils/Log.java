/*
 * Thin wrapper over android.util.Log with one fixed tag. Every call is gated by the constant
 * DEBUG, so while it is false nothing is logged.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

public class Log {
    public static final boolean DEBUG = false;
    static final String TAG = "---------------------";

    public static void d(Object tag) {
        // Concatenating with "" turns a null argument into the text "null" instead of throwing.
        if (DEBUG) android.util.Log.d(TAG, tag + "");
    }

    public static void i(Object msg) {
        if (DEBUG) android.util.Log.i(TAG, msg + "");
    }

    public static void e(Object tag) {
        if (DEBUG) android.util.Log.e(TAG, tag + "");
    }

    public static void w(Object tag) {
        if (DEBUG) android.util.Log.w(TAG, tag + "");
    }
}
