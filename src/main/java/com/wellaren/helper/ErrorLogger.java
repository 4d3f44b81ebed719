/*
 * Logs to Logcat with the trace; a missing message prints as null.
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {
    public static void log(final Exception ex) {
	Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
    }
}
