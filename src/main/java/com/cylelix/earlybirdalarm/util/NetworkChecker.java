/*
 * Reports whether Wi-Fi or mobile data is currently usable. Each method queries
 * ConnectivityManager for one network type and answers true only when that network is both
 * available and connected.
 */
package com.cylelix.earlybirdalarm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 接続チェッククラス.
 */
public class NetworkChecker {

	/**
	 * WiFi接続チェックメソッド.
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @return 接続状態 : true = 接続中, false = 未接続
	 */
	public static boolean isWifiAvailable(Context context) {
		boolean blnRet = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Any exception is swallowed and the method answers false. This includes a null
			// NetworkInfo when the device has no network of this type.
			try {
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info.isAvailable() && info.isConnected()) {
					blnRet = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (blnRet);
	}

	/**
	 * 3G接続チェックメソッド.
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @return 接続状態 : true = 接続中, false = 未接続
	 */
	public static boolean is3GAvailable(Context context) {
		boolean blnRet = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			try {
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info.isAvailable() && info.isConnected()) {
					blnRet = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (blnRet);
	}

}
