// Stand-in for the outside fxlib library, which can't be had here: only the member this SDK calls.
package com.fxlib.util.android;

import android.content.Context;
import android.content.pm.PackageManager;

public class FAUtil {

	/** The app's versionCode from the PackageManager, 0 when the package isn't found. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
