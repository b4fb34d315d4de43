/*
 * Robolectric tests of WenjinService and of RecomendTask, which posts the day's poem as
 * notification 1. They cover the daily alarm and the notification it leads to. They cover the
 * music player following calls, the screen's foreground state, the music switch and exit. They
 * also cover the replies to the login, score-commit and rank-list broadcasts, with the test server
 * both up and stopped. Helpers keep the built service in the service field so the @After method
 * can destroy it, read its private player by reflection, collect SEND_USER_UPDATE replies and send
 * RECEIVER_USER_ACTION requests. Every test that stops the server starts it again in a finally
 * block so later tests find it running.
 */
package com.taltarix.wenjin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.GridView;

import com.taltarix.wenjin.PhonePreference;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.StartActivity;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.WenjinTestRunner;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.RankPreference;
import com.taltarix.wenjin.net.ApacheHttpConnection;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.net.RecomendTask;
import com.taltarix.wenjin.net.ResponseJSON;
import com.taltarix.wenjin.poem.PoemDetailActivity;
import com.taltarix.wenjin.setting.SettingActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.util.DataSource;

public class WenjinServiceTest extends WenjinTestCase {

	/**
	 * Set by start or directly by a test; left null by the tests that only run RecomendTask.
	 */
	private ServiceController<WenjinService> service;

	@After
	public void stopService() {
		// The null check keeps tests that never build the service from failing in teardown.
		if (service != null) {
			service.destroy();
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Starts the service and waits till its work thread has registered its receivers (the alarm comes next). */
	private WenjinService start(Intent intent) throws Exception {
		// Creates the service and delivers one start command with flags 0 and start id 1, as the
		// system would after startService.
		service = Robolectric.buildService(WenjinService.class, intent).create().startCommand(0, 1);
		waitFor(() -> alarms().peekNextScheduledAlarm() != null);
		return service.get();
	}

	private static MediaPlayer player(WenjinService s) throws Exception {
		// Reads the private field by name, so renaming mediaPlayer in WenjinService makes every
		// music check throw NoSuchFieldException.
		Field f = WenjinService.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(s);
	}

	private static boolean playing(WenjinService s) throws Exception {
		// A null player counts as not playing; the music tests also wait for null to see that the
		// player was released, not only paused.
		return player(s) != null && player(s).isPlaying();
	}

	private List<Intent> replies() {
		final List<Intent> replies = new ArrayList<Intent>();
		// Registered before any request is sent, so a reply broadcast during the service's own
		// start-up is also collected.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, new IntentFilter(WenjinService.SEND_USER_UPDATE));
		return replies;
	}

	private void user(String what, String name, boolean registe) {
		Intent i = new Intent(WenjinService.RECEIVER_USER_ACTION);
		// Uri.fromParts gives the data string intent:user#user_login for a login; the service
		// sends that string back in the reply's from extra.
		i.setDataAndType(Uri.fromParts("intent", "user", what), "intent/key");
		i.putExtra("name", name);
		// true asks for a new registration of the name; false logs in a name kept on the phone, as
		// the saved-name step below does.
		i.putExtra("isRegiste", registe);
		app.sendBroadcast(i);
	}

	/** Runs the day's reminder and returns the poem its notification opens, checking its text. */
	private long remind() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means notification 1 afterwards can only come from this run, which is how
		// a second reminder on the same day shows as -1.
		nm.cancelAll();
		final RecomendTask task = new RecomendTask(app);
		task.execute("");
		// execute returns at once, so the checks below wait for the task to finish.
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		Notification n = shadowOf(nm).getNotification(1);
		if (n == null) {
			// -1 means the task posted nothing, for example because today's reminder was already
			// shown.
			return -1;
		}
		// The poem is identified by the id extra of the intent the notification opens.
		long id = shadowOf(n.contentIntent).getSavedIntent().getLongExtra("id", -1);
		// The expected text is the poem's recommended lines joined with no separator; an empty
		// list gives an empty string.
		String lines = TextUtils.join("", SQLHelper.getInstance(app).getRecommend((int) id));
		assertEquals(lines, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return id;
	}

	@Test
	public void theFirstActivityStartsTheServiceThatSetsThePhoneUpAndReminds() throws Exception {
		StartActivity first = Robolectric.buildActivity(StartActivity.class).create().get();
		Thread.setDefaultUncaughtExceptionHandler(null);
		final WenjinService s = start(shadowOf(first).getNextStartedService());
		// A non-null PID shows the device registration finished; playing shows the music started
		// from the same start-up.
		waitFor(() -> PhonePreference.getInstance(app).getPID() != null && playing(s));
		assertTrue(app.getDatabasePath("wenjin").exists());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The alarm fires at 9 o'clock and repeats every day.
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// the alarm starts the service with the reminder, which posts today's poem
		s.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
		Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(PoemDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SQLHelper.getInstance(app).getNativeRecomend(), open.getLongExtra("id", -1));
	}

	@Test
	public void switchingTheReminderOffCancelsTheAlarm() throws Exception {
		// Writes the default settings, which have the reminder on, so creating the service alone
		// schedules the alarm.
		SettingActivity.System.loadDefault(app);
		service = Robolectric.buildService(WenjinService.class).create();
		final ShadowAlarmManager alarms = alarms();
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		SettingActivity setting = launch(SettingActivity.class);
		GridView grid = (GridView) setting.findViewById(R.id.grid);
		// Grid item 4 is the reminder switch; turning it off has to remove the scheduled alarm.
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		waitFor(() -> alarms.peekNextScheduledAlarm() == null);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void theMusicPausesWithTheAppAndCallsAndStopsWhenSwitchedOffOrOnExit() throws Exception {
		SettingActivity.System.loadDefault(app);
		// Turns each file descriptor data source into the text music@offset, so the test can see
		// which offset the service passed.
		DataSource.setFileDescriptorTransform((fd, offset) -> "music@" + offset);
		ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
		Thread.setDefaultUncaughtExceptionHandler(null);
		final WenjinService s = start(shadowOf(screen.get()).getNextStartedService());
		waitFor(() -> playing(s));
		// the player gets the track's own place inside the package, not the package from its start
		long at = app.getAssets().openFd("music/guqin.wav").getStartOffset();
		// Example: if guqin.wav starts 1024 bytes into the package, the player must hold
		// music@1024, not music@0.
		assertEquals(DataSource.toDataSource("music@" + at), shadowOf(player(s)).getDataSource());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Checked at once without waiting: the call-state change has to pause the player before
		// setCallState returns.
		assertFalse(playing(s));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(playing(s));
		// Sending the screen to the background pauses the music; restart and resume bring it back.
		screen.pause().stop();
		waitFor(() -> !playing(s));
		screen.restart().resume();
		waitFor(() -> playing(s));
		GridView grid = (GridView) screen.get().findViewById(R.id.grid);
		// Item 5 is the music switch: switching off releases the player, switching on creates and
		// starts a new one.
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		waitFor(() -> player(s) == null);
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		waitFor(() -> playing(s));
		screen.get().finish();
		// Finishing and then pausing the screen counts as leaving the app, which releases the
		// player.
		screen.pause();
		waitFor(() -> player(s) == null);
	}

	/** The player's place in the stand-in's ranking list, as the server words it. */
	private static String serverRank(String name) throws Exception {
		// Asks the running server for its ranking list and finds the player's index in it.
		JSONArray list = new ResponseJSON(ApacheHttpConnection.doGet(null, Constant.GET_SUPY).getResult()).getArrayData();
		for (int i = 0; i < list.length(); i++) {
			if (name.equals(list.getJSONObject(i).getString("name"))) {
				// Index 0 to 2 maps to the three named places; index 4 gives 第5名.
				return i < 3 ? new String[] { "壹名", "贰名", "叁名" }[i] : "第" + (i + 1) + "名";
			}
		}
		// null when the name is not on the list.
		return null;
	}

	@Test
	public void answersTheNameScoreAndRankBroadcasts() throws Exception {
		List<Intent> replies = replies();
		start(new Intent(app, WenjinService.class));
		waitFor(() -> PhonePreference.getInstance(app).getPID() != null);
		user(WenjinService.USER_LOGIN, "服务甲", true);
		waitFor(() -> replies.size() == 1);
		assertEquals("intent:user#user_login", replies.get(0).getStringExtra("from"));
		assertTrue(replies.get(0).getBooleanExtra("result", false));
		WenJinApplication wj = (WenJinApplication) app;
		User player = wj.getCurrentUser();
		assertEquals("服务甲", player.getName());
		// A new player is stored as score-rank with score 0 and the rank the server gave.
		assertEquals("0-" + player.getRank(), RankPreference.instance(app).getScoreRank("服务甲"));
		user(WenjinService.USER_LOGIN, "服务甲", true);
		waitFor(() -> replies.size() == 2);
		// Registering the same name again fails with the server's message passed through.
		assertFalse(replies.get(1).getBooleanExtra("result", true));
		assertEquals("该名字已被使用，请换一个", replies.get(1).getStringExtra("msg"));
		// the score goes up, the rank comes back and is kept with it
		player.setScore(99999);
		user(WenjinService.USER_COMMIT, null, true);
		waitFor(() -> replies.size() == 3);
		assertTrue(replies.get(2).getBooleanExtra("result", false));
		// Example: if the player tops the list, the stored value is 99999-壹名.
		assertEquals("99999-" + serverRank("服务甲"), RankPreference.instance(app).getScoreRank("服务甲"));
		// a saved name logs in with what was kept
		wj.setUser(null);
		user(WenjinService.USER_LOGIN, "服务甲", false);
		waitFor(() -> replies.size() == 4);
		assertEquals(99999, wj.getCurrentUser().getScore());
		// the rank list is stored for the rank screen, without a reply
		SQLHelper.getInstance(app).clearRankTop();
		user(WenjinService.USER_TOP, null, true);
		waitFor(() -> SQLHelper.getInstance(app).getRankTopCount() > 0);
		// Still four: the rank-list request stores its data but sends no reply.
		assertEquals(4, replies.size());
	}

	@Test
	public void withTheServerDownTheDeviceStaysUnregisteredAndTheFailureIsReplied() throws Exception {
		List<Intent> replies = replies();
		WenjinTestRunner.stopServer();
		try {
			start(new Intent(app, WenjinService.class));
			// Device registration at start fails, and the failure is broadcast as a reply.
			waitFor(() -> replies.size() == 1);
			assertFalse(replies.get(0).getBooleanExtra("result", true));
			assertEquals("服务器异常,请稍后再试", replies.get(0).getStringExtra("msg"));
			assertNull(PhonePreference.getInstance(app).getPID());
			// a name sent meanwhile tries the device again and fails for the sender
			user(WenjinService.USER_LOGIN, "服务乙", true);
			waitFor(() -> replies.size() == 2);
			assertEquals("intent:user#user_login", replies.get(1).getStringExtra("from"));
			assertFalse(replies.get(1).getBooleanExtra("result", true));
			assertNull(PhonePreference.getInstance(app).getPID());
		} finally {
			WenjinTestRunner.startServer();
		}
	}

	@Test
	public void theReminderBeforeAnyPoemIsLoadedShowsNothing() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		WenjinTestRunner.stopServer();
		try {
			// get blocks until the task finishes, so the check below sees its final state.
			new RecomendTask(app).execute("").get();
		} finally {
			WenjinTestRunner.startServer();
		}
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void theReminderShowsTheServersPoemOnceADayOrTheLocalOneWhenTheServerIsDown() throws Exception {
		copyDatabase();
		long local = SQLHelper.getInstance(app).getNativeRecomend();
		SharedPreferences sp = app.getSharedPreferences("service", Context.MODE_PRIVATE);
		WenjinTestRunner.stopServer();
		try {
			// With the server down, the poem chosen on the phone is shown.
			assertEquals(local, remind());
		} finally {
			WenjinTestRunner.startServer();
		}
		// A failed server request is stored as -1.
		assertEquals(-1, sp.getLong(RecomendTask.RECOMMEND_SERVER_ID, 0));
		// The same day again posts nothing.
		assertEquals(-1, remind()); // once a day
		// the server picks local from its 20 poems; a phone keeping 1 (or 19) picks another: the server's wins
		SQLHelper.getInstance(app).getWritableDatabase().delete("poem_info", local == 1 ? "_id > 19" : "_id <> " + local, null);
		// Clearing the preferences resets the once-a-day mark, so the next run reminds again.
		sp.edit().clear().commit();
		assertEquals(local, remind());
		assertEquals(local, sp.getLong(RecomendTask.RECOMMEND_SERVER_ID, 0));
		// local is the default here, so a missing local id fails this check as well as an id equal
		// to local.
		assertNotEquals(local, sp.getLong(RecomendTask.RECOMMEND_LOCAL_ID, local));
		// a poem may come with no recommended lines
		SQLHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE poem_info SET comLines = '[]' WHERE _id = " + local);
		sp.edit().clear().commit();
		assertEquals(local, remind());
	}
}
