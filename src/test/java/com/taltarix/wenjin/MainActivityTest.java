/*
 * Drives MainActivity against the test server. It covers the database copy or server load that
 * comes before the read button, the new-version dialog and its buttons, and the version screen
 * when the server is down. It also covers the four menu screens and the repeated back press to
 * leave. Wifi is simulated by a connected TYPE_WIFI network; without it, the bundled database is
 * copied instead. Helpers click menu buttons as children of the content view's first child and
 * read the class name of the next started activity.
 */
package com.taltarix.wenjin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.GameHallActivity;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.poem.FavouriteActivity;
import com.taltarix.wenjin.poem.PoemListActivity;
import com.taltarix.wenjin.setting.SettingActivity;
import com.taltarix.wenjin.setting.VersionActivity;
import com.taltarix.wenjin.util.LoginUpdateDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WenjinTestCase {

	private MainActivity main;

	private ConnectivityManager net() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private MainActivity startOnWifi() {
		// A connected wifi network is registered before launch; in these tests this sends
		// MainActivity down the server-load path instead of the bundled copy.
		shadowOf(net()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return launch(MainActivity.class);
	}

	/** Holds the app's tasks (one queue) until "read" has shown its dialog. */
	private Dialog readOnWifi() {
		// The blocking task takes the shared background queue first, so the app's own load cannot
		// finish while the read press is checked; an interrupt just releases it early.
		final CountDownLatch gate = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		main = startOnWifi();
		// Button 0 is read: while the load is held it shows a wait dialog and starts no activity.
		press(main, 0);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Releasing the latch lets the queued load run, and callers then wait for the returned
		// dialog to close.
		gate.countDown();
		return wait;
	}

	private static String next(Activity a) {
		// If nothing was started, getNextStartedActivity gives null and the chained call throws,
		// failing the test.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static LoginUpdateDialog updateDialog() throws Exception {
		// The update dialog appears only after the version check posts back to the main looper, so
		// the looper is run until that dialog is the latest one.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginUpdateDialog);
		return (LoginUpdateDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The index counts children of the root layout: 0 opens the poem list, 1 the game hall, 2
	 * settings and 3 favourites, as the menu test checks.
	 */
	private static void press(Activity a, int button) {
		((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutWifiTheBundledDatabaseIsCopiedAndReadOpensTheList() throws Exception {
		final File db = app.getDatabasePath("wenjin");
		db.getParentFile().mkdirs();
		// Writing "old" at the database path makes the test prove that the bundled file replaces
		// an existing one.
		Files.write(db.toPath(), "old".getBytes());
		final byte[] bundled = Files.readAllBytes(new File("src/main/assets/wenjin").toPath());
		MainActivity main = launch(MainActivity.class);
		// Waits until isUpdata is set and the file matches the bundled asset byte for byte.
		waitFor(() -> main.isUpdata && Arrays.equals(bundled, Files.readAllBytes(db.toPath())));
		press(main, 0);
		assertEquals(PoemListActivity.class.getName(), next(main));
	}

	@Test
	public void withWifiReadWaitsForTheServerLoad() throws Exception {
		copyDatabase();
		// Favourite 1 is marked on the copied database so the wifi load can be shown to replace
		// it: afterwards it is gone, with 20 poems and 6 labels.
		SQLHelper.getInstance(app).addToFavourite(1);
		final Dialog wait = readOnWifi();
		waitFor(() -> !wait.isShowing());
		assertEquals(PoemListActivity.class.getName(), next(main));
		SQLHelper db = SQLHelper.getInstance(app);
		assertFalse(db.isAddToFavourite(1));
		assertEquals(20, db.getPoemCount());
		assertEquals(6, db.getLabelList().length);
	}

	@Test
	public void withTheServerDownTheWifiLoadWaitsForIt() throws Exception {
		WenjinTestRunner.stopServer();
		final Dialog wait;
		try {
			wait = readOnWifi();
			// A second of real time plus a looper run shows that the wait dialog stays up while
			// the server is unreachable.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			assertTrue(wait.isShowing());
		} finally {
			// The server is restarted in finally, so later tests still have it even when an
			// assertion fails.
			WenjinTestRunner.startServer();
		}
		waitFor(() -> !wait.isShowing());
		assertEquals(PoemListActivity.class.getName(), next(main));
		assertEquals(20, SQLHelper.getInstance(app).getPoemCount());
	}

	@Test
	public void everyWifiStartLoadsThePoemsOnceAndTheQuatrainsIntoTiku() throws Exception {
		// Each of the two wifi starts is waited on until its load completes before the data is
		// checked.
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
		// After the second start there are still 20 rows under label 0 and 4 lines for poem 1.
		assertEquals(20, db.getLabels(0).getCount());
		assertEquals(4, db.getPoemLines(1).getCount());
	}

	@Test
	public void firstStartOffersTheLatestVersionForDownload() throws Exception {
		MainActivity main = launch(MainActivity.class);
		LoginUpdateDialog update = updateDialog();
		assertEquals("最新版本v1.1", text(update, R.id.tv_login_title));
		assertEquals("新增诗词与游戏关卡，修复已知问题。", text(update, R.id.tv_login_update));
		// Confirm starts a VIEW intent for the apk under Constant.HOST and closes the dialog.
		update.findViewById(R.id.ib_login_update_confirm).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Constant.HOST + "/wenjin/download/wenjin-1.1.apk", download.getDataString());
		assertFalse(update.isShowing());
	}

	@Test
	public void withoutNetworkConfirmOnlyToastsAndCancelCloses() throws Exception {
		// With a disconnected mobile network as the active one, confirm only shows a toast and the
		// dialog stays open until cancel.
		shadowOf(net()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		MainActivity main = launch(MainActivity.class);
		LoginUpdateDialog update = updateDialog();
		update.findViewById(R.id.ib_login_update_confirm).performClick();
		assertEquals("无网络,请检查您的网络情况！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(update.isShowing());
		update.findViewById(R.id.ib_login_update_cancle).performClick();
		assertFalse(update.isShowing());
	}

	@Test
	public void withTheServerDownNoNewVersionIsShown() throws Exception {
		WenjinTestRunner.stopServer();
		try {
			launch(MainActivity.class);
			final TextView latest = (TextView) launch(VersionActivity.class).findViewById(R.id.version_new);
			// one task queue: the main screen's check has ended when the version screen's has
			waitFor(() -> latest.getText().toString().replace("\n", "").equals("检查更新失败"));
			// A failed check shows no update dialog, and performClick returning false shows the
			// version label has no click listener.
			assertFalse(ShadowDialog.getLatestDialog() instanceof LoginUpdateDialog);
			assertFalse(latest.performClick());
		} finally {
			WenjinTestRunner.startServer();
		}
	}

	@Test
	public void menuOpensItsScreensAndBackTwiceLeaves() throws Exception {
		MainActivity main = launch(MainActivity.class);
		// This order fixes what press indexes 0 to 3 must open.
		Class<?>[] screens = { PoemListActivity.class, GameHallActivity.class, SettingActivity.class, FavouriteActivity.class };
		for (int i = 0; i < screens.length; i++) {
			press(main, i);
			assertEquals(screens[i].getName(), next(main));
		}
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast, a press after the pause shows a second toast
		// and stays, and a third press right after it finishes the activity.
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序!", ShadowToast.getTextOfLatestToast());
		// The pause outlasts the window in which a second back press exits, so the next press
		// counts as a first press again.
		Thread.sleep(2300);
		main.dispatchKeyEvent(back);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}
}
