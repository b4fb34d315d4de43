/*
 * Checks that StartActivity opens WelcomeActivity on its first launch and MainActivity on a second
 * launch within the same test.
 */
package com.taltarix.wenjin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends WenjinTestCase {

	/**
	 * Only create runs; the method returns the class name of the activity that launch started.
	 */
	private String launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void firstRunOpensTheGuideThenTheMainScreen() {
		assertEquals(WelcomeActivity.class.getName(), launch());
		assertEquals(MainActivity.class.getName(), launch());
	}
}
