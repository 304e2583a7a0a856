/*
 * Writes to the Android log: a bare message at debug level, or at error level as "message: detail"
 * when a detail is given.
 */
package com.welvirio.pdfscanner.util;

import android.util.Log;

/**
 * Writes diagnostics to the log.
 */
public class ErrorLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Object detail) {
        Log.e(tag, message + ": " + detail);
    }
}
