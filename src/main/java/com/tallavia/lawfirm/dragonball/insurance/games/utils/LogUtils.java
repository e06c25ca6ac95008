/*
 * Logs at info level under a fixed tag, with no debug switch. The handler methods each pass a
 * fixed phrase through log.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

public class LogUtils {

    private static String TAG = "tag--------";

    public static void log(Object log) {
        // A null argument is logged as "null" rather than causing a NullPointerException.
        android.util.Log.i(TAG, log != null ? log.toString() : "null");
    }

    public static void handlerTouchBegin() {
        log("handler touch begin");
    }

    public static void handlerTouchEnd() {
        log("handler touch end");
    }

    public static void handlerTouchCancel() {
        log("handler touch cancel");
    }

    public static void handlerPause() {
        log("handler pause");
    }

    public static void handlerResume() {
        log("handler resume");
    }
}
