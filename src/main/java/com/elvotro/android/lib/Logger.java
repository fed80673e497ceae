/*
 * Wraps android.util.Log, tagging each debug line with the simple name of the given class.
 */
package com.elvotro.android.lib;

import android.util.Log;

public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}
}
