/*
 * Returns the device ID that the given TelephonyManager reports.
 */
package com.taltarix.wenjin.util;

import android.telephony.TelephonyManager;

/**
 * 手机信息
 */
public class PhoneUtil {

	/** 设备号 **/
	public static String getDeviceId(TelephonyManager tm) {
		return tm.getDeviceId();
	}
}
