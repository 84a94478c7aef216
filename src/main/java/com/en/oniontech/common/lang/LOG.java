/*
 * A static logging gate: setHeader sets the tag and verbosity, and each method writes to
 * android.util.Log only when LogView is true and LOG_LEVEL meets its threshold. DEV needs 3, INFO
 * needs 2, WARN needs 1, and ERROR needs none. With the default level 0, only errors appear until
 * setHeader is called.
 */
package com.en.oniontech.common.lang;

import android.util.Log;

public class LOG {
	private static String HEADER;	
	private static boolean LogView = true;
	
	private static int LOG_LEVEL = 0;
	
	public static final void setHeader(String header, boolean logview, int loglevel) {
		// The tag stays null until this runs.
		HEADER = "## "+header+" ##";
		LogView = logview;
		LOG_LEVEL = loglevel;
	}
	
	public static final void Log_DEV(String className, final String log) {
		if(LogView && LOG_LEVEL >= 3)
			Log.d(HEADER, "[ "+className+" ] "+log);
	}
	
	public static final void Log_INFO(String className, final String log) {
		if(LogView && LOG_LEVEL >= 2)
			Log.i(HEADER, "[ "+className+" ] "+log);		
	}
	
	public static final void Log_WARN(String className, final String log) {
		if(LogView && LOG_LEVEL >= 1)
			Log.w(HEADER, "[ "+className+" ] "+log);		
	}
	
	public static final void Log_ERROR(String className, final String log) {
		if(LogView)
			Log.e(HEADER, "[ "+className+" ] "+log);		
	}
}
