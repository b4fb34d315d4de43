/*
 * Checks that WXEntryActivity is exported under the class name WeChat starts, that a get request
 * opens MainActivity and finishes, and that a show request starts nothing.
 */
package com.taltarix.wenjin.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.WenjinTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WXEntryActivityTest extends WenjinTestCase {

	private WXEntryActivity request(String request) {
		// WeChat calls <package>.wxapi.WXEntryActivity by name
		Intent i = new Intent().setClassName(app, "com.taltarix.wenjin.wxapi.WXEntryActivity").putExtra("request", request);
		// resolveActivity returns null if the manifest does not declare this class, and reading
		// activityInfo then throws.
		ActivityInfo info = app.getPackageManager().resolveActivity(i, 0).activityInfo;
		assertTrue(info.exported);
		return Robolectric.buildActivity(WXEntryActivity.class, i).create().get();
	}

	@Test
	public void weChatAskingForAMessageOpensTheMainScreen() {
		WXEntryActivity get = request("get");
		assertEquals(MainActivity.class.getName(), shadowOf(get).getNextStartedActivity().getComponent().getClassName());
		assertTrue(get.isFinishing());
		// The show request goes to a different handler, which starts no screen.
		assertNull(shadowOf(request("show")).getNextStartedActivity());
	}
}
