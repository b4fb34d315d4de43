package com.taltarix.wenjin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.service.WenjinService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Sets up what a phone has (device id, phone-state permission, media info for the players),
 * clears the app's singletons between tests, and waits for the app's background work.
 */
@RunWith(WenjinTestRunner.class)
public abstract class WenjinTestCase {

	protected Application app;
	private ServiceController<WenjinService> running;

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		clearStatics();
	}

	@After
	public void tearDownApp() throws Exception {
		if (running != null) {
			running.destroy();
		}
		Thread.setDefaultUncaughtExceptionHandler(null);
		SQLHelper.getInstance(app).closeDB();
		clearStatics();
	}

	private static void clearStatics() throws Exception {
		setStatic("com.taltarix.wenjin.MainActivity", "isFirst", true);
		setStatic("com.taltarix.wenjin.PhonePreference", "instance", null);
		setStatic("com.taltarix.wenjin.game.RankPreference", "instance", null);
		setStatic("com.taltarix.wenjin.game.PoemFactory", "instance", null);
	}

	protected static void setStatic(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Builds and shows an activity; its crash handler is left out so a failure ends the test only. */
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		Thread.setDefaultUncaughtExceptionHandler(null);
		return c.get();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/** Runs the background service, as the first activity starts it, until the device is registered. */
	protected void runService() throws Exception {
		running = Robolectric.buildService(WenjinService.class).create();
		waitFor(() -> PhonePreference.getInstance(app).getPID() != null);
	}

	/** Copies the bundled database into place, as the first start does. */
	protected void copyDatabase() throws Exception {
		File db = app.getDatabasePath("wenjin");
		db.getParentFile().mkdirs();
		Files.copy(app.getAssets().open("wenjin"), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Each line of the text is no wider than the view less its paddings (needs native graphics). */
	protected static void assertFits(TextView t) {
		int room = t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight();
		assertTrue(t.getLineCount() > 0);
		for (int i = 0; i < t.getLineCount(); i++) {
			assertTrue(t.getText() + " is cut", t.getLayout().getLineWidth(i) <= room);
		}
	}
}
