/*
 * Debug logging wrapper whose flag is off.
 */
package com.pribebex.android.utils;

import android.util.Log;

public class Logger {

    private static final boolean DEBUG = false;
    private static final String APP_NAME = "MOYI";

	public static void log(String log)
	{
		// While DEBUG stays false, nothing is ever logged.
		if(DEBUG && log != null) {
			Log.d(APP_NAME, log);
        }
	}

}
