/*
 * Builds a display string of the installed version as its name followed by its code in
 * parentheses, for example "1.2(12)". Returns an empty string if the package lookup fails.
 */
package com.cylelix.earlybirdalarm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * get version text
	 */
	public static String getVersionString(Context ctx) {
		String versionStr = "";
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			versionStr = pInfo.versionName + "(" + pInfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e);
		}
		return versionStr;
	}
}
