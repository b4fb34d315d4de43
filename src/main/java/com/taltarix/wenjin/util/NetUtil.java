/*
 * Static helpers that query ConnectivityManager. One reports whether any active network is
 * available. The other reports whether the WiFi network is connected.
 */
package com.taltarix.wenjin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @des 检测网络状态
 * 
 */
public class NetUtil {
	
	

	/** 是否有网络 **/
	public static boolean isNetAvaliable(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// This is null when no network is active, which gives false.
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}
	
	/**
	 * 判断当前的网络是否为WIFI
	 */
	public static boolean isNetAvaliableWiFi(Context aContext){
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the WiFi network's state directly, so this is true only when its state is
		// CONNECTED, whichever network is active.
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo == null) {
			return false;
		}
		NetworkInfo.State state = wifiInfo.getState();
		boolean isWifi = state == NetworkInfo.State.CONNECTED;
		return isWifi;
	}

}
