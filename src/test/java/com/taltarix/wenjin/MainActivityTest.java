package com.taltarix.wenjin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltarix.wenjin.db.SQLHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MainActivityTest extends WenjinTestCase {

	private ConnectivityManager net() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private MainActivity startOnWifi() {
		shadowOf(net()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return launch(MainActivity.class);
	}

	@Test
	public void everyWifiStartLoadsTheQuatrainsIntoTikuOnce() throws Exception {
		for (int start = 0; start < 2; start++) {
			final MainActivity main = startOnWifi();
			waitFor(() -> main.isUpdata);
		}
		SQLHelper db = SQLHelper.getInstance(app);
		Cursor tiku = db.getTiku();
		int[] ids = new int[tiku.getCount()];
		for (int i = 0; tiku.moveToNext(); i++) {
			ids[i] = tiku.getInt(0);
		}
		// the bundled tiku: 7, 15, 17 and 19 have eight lines, 10 lines of six and seven characters
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 8, 9, 11, 12, 13, 14, 16, 18, 20 }, ids);
		assertEquals(20, db.getLabels(0).getCount());
		assertEquals(4, db.getPoemLines(1).getCount());
	}
}
