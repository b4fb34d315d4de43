/*
 * Broadcast receiver that, when the active network is connected, reads the long stored under
 * RECOMMEND_SERVER in the private "service" preferences, with -1 as the default; with no active or
 * connected network it does nothing.
 */
package com.taltarix.wenjin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			SharedPreferences sp = context.getSharedPreferences("service", Context.MODE_PRIVATE);
			sp.getLong("RECOMMEND_SERVER", -1);
		}

	}

}
