/*
 * Thin wrappers over android.util.Log: i always logs under the fixed tag below, while d and e take
 * the caller's tag.
 */
package com.obtalor.PaymentSdkV2.Log;

import android.util.Log;

public class FALog {

	private static final String TAG = "PaymentSdkV2";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
