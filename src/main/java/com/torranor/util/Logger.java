/*
 * Writes error messages to the Android log under the tag "scanpay".
 */
package com.torranor.util;

import android.util.Log;

public class Logger {

	public static void error(String msg) {
		Log.e("scanpay", msg);
	}

}
