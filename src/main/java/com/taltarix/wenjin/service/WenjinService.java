/*
 * Plays bundled music while the app is in use, schedules a daily reminder alarm, and passes user
 * login, score upload and leaderboard requests to a server, answering with SEND_USER_UPDATE
 * broadcasts limited to this package. onCreate starts a HandlerThread whose onLooperPrepared
 * copies the bundled database, registers the two data receivers, schedules the reminder and
 * registers the device if no id is stored. SettingsReceiver runs on the main thread and drives
 * playback and reminder changes. UserReceiver is bound to the work thread's handler, so its
 * blocking HTTP calls stay off the main thread. Playback state in mediaPlayer, music, curPlay and
 * paused is shared by the receivers, onStartCommand and the phone call listener.
 */
package com.taltarix.wenjin.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.taltarix.wenjin.PhonePreference;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.RankPreference;
import com.taltarix.wenjin.net.ApacheHttpConnection;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.net.RecomendTask;
import com.taltarix.wenjin.net.ResponseJSON;
import com.taltarix.wenjin.setting.SettingActivity;
import com.taltarix.wenjin.util.LogUtil;
import com.taltarix.wenjin.util.PhoneUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WenjinService extends Service {

	/**
	 * Matched only together with the "intent" data scheme and the "intent/key" type, so senders
	 * must set data and type as recomindNext does.
	 */
	public static final String RECEIVER_ACTION = "com.taltarix.wenjin.receive";
	/**
	 * Handled by UserReceiver on the work thread rather than the main thread.
	 */
	public static final String RECEIVER_USER_ACTION = "com.taltarix.wenjin.receive.user";
	/**
	 * Action of the reply broadcasts, which carry the extras from, result, isRegiste and, on
	 * failure, msg.
	 */
	public static final String SEND_USER_UPDATE = "com.taltarix.wenjin.send.user";

	/**
	 * Values of the scheme-specific part of an "intent:" URI; for example "intent:app#app_start"
	 * has part "app" and fragment "app_start".
	 */
	public static final String SPECIFIC_APP = "app";
	public static final String SPECIFIC_SET = "set";
	public static final String SPECIFIC_REMIND = "remind";
	public static final String SPECIFIC_DEVICE = "device";

	/**
	 * The part "user" selects UserReceiver's actions, and the fragment picks login, score upload
	 * or leaderboard refresh.
	 */
	public static final String SPECIFIC_USER = "user";
	public static final String USER_LOGIN = "user_login";
	public static final String USER_COMMIT = "user_commit";
	public static final String USER_TOP = "user_top";

	/**
	 * Fragments under the "app" part that SettingsReceiver maps to playback calls.
	 */
	public static final String APP_EXIT = "app_exit";
	public static final String APP_PAUSE = "app_pause";
	public static final String APP_RESUME = "app_resume";
	public static final String APP_START = "app_start";

	private ExitReceiver exit;
	private MediaPlayer mediaPlayer;
	private WorkThread workThread;
	private SettingsReceiver setReceiver;
	private UserReceiver userReceiver;
	/**
	 * URI string of the last user broadcast, reused in device registration failure replies; null
	 * until UserReceiver has handled one.
	 */
	private String from;
	private PhoneCallListener phoneCallListener;
	/**
	 * Set only when pause() actually stopped a playing player, so resume() restarts only music
	 * that was interrupted.
	 */
	private boolean paused;

	/**
	 * Asset names under "music"; curPlay indexes into them and starts at -1 so the first playNext
	 * picks index 0.
	 */
	private String music[];
	private int curPlay;

	@Override
	public void onCreate() {
		// start the work thread
		workThread = new WorkThread();
		// The handler is only assigned once the thread's looper is prepared, so workThread.handler
		// is null for a short time after this call.
		workThread.start();

		exit = new ExitReceiver();
		// Plain action with no data, unlike the two receivers registered in listenApp.
		registerReceiver(exit, new IntentFilter("exit"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent when it restarts this service after killing it.
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				// Example: "intent:remind" gives "remind" and starts the reminder task.
				String sp = uri.getEncodedSchemeSpecificPart();
				if (SPECIFIC_APP.equals(sp)
						&& APP_START.equals(uri.getFragment())) {
					// app start, try to play music
					togglePlay();
				} else if (SPECIFIC_REMIND.equals(sp)) {
					// try to remind
					new RecomendTask(getApplication()).execute("");
				}
			}
		}
		// The default on current platforms is START_STICKY, so the service is recreated after
		// being killed.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Releases the player, phone listener and both receivers before the work looper stops.
		stopListenApp();
		if (exit != null) {
			unregisterReceiver(exit);
			exit = null;
		}
		// Stops the looper; user broadcasts still queued on its handler are dropped.
		workThread.quit();
	}

	private void stopListenApp() {
		stopPlay();
		// listenApp creates and registers both receivers together, so testing setReceiver alone
		// covers userReceiver too.
		if (setReceiver != null) {
			unregisterReceiver(setReceiver);
			unregisterReceiver(userReceiver);
			userReceiver = null;
			setReceiver = null;
		}
	}

	/**
	 * Called on the work thread from onLooperPrepared, after the handler has been set.
	 */
	private void listenApp() {
		setReceiver = new SettingsReceiver();
		userReceiver = new UserReceiver();
		try {
			// just deal with the apps info
			IntentFilter filter = new IntentFilter(RECEIVER_ACTION,
					"intent/key");
			// A filter with a data scheme matches only intents that carry data, which is why the
			// receivers can read getData() without a null check.
			filter.addDataScheme("intent");
			registerReceiver(setReceiver, filter);

			// deal with the user info
			IntentFilter userFilter = new IntentFilter(RECEIVER_USER_ACTION,
					"intent/key");
			userFilter.addDataScheme("intent");
			// Passing the work thread's handler makes UserReceiver.onReceive run on "wjwork", so
			// its network calls can block.
			registerReceiver(userReceiver, userFilter, null, workThread.handler);

		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
	}

	private void togglePlay() {
		// Music is on by default when the setting has never been saved.
		final boolean play = SettingActivity.System.getBoolean(this, "set_music",
				true);
		if (play) {
			startPlay();
		} else {
			stopPlay();
		}
	}

	private void startPlay() {
		// Only the first call builds a player, so repeated APP_START events with music on do not
		// restart the track.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Advances to the next asset when a track ends, looping through the list.
					playNext();
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// playNext uses prepareAsync, so playback can only begin here once preparation
					// finishes.
					mp.start();
				}
			});
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// If listing fails, the player exists but has no track and calls are not watched.
				music = getAssets().list("music");
				curPlay = -1;
				playNext();
				// Calls are only watched once a player exists, so pause and resume always have
				// something to act on.
				listenPhoneState();
			} catch (IOException e) {
			}
		}
	}

	private void playNext() {
		// An empty folder loads nothing. With three files and curPlay 2, the index becomes 3 % 3 =
		// 0 and wraps to the first track.
		if (music.length > 0) {
			this.curPlay++;
			this.curPlay %= music.length;
			try {
				// Returns the player to the idle state that setDataSource requires, including
				// after a completed track.
				mediaPlayer.reset();
				AssetFileDescriptor fd = getAssets().openFd(
						"music/" + this.music[curPlay]);
				// The offset and length pick the track's bytes out of the package file that holds
				// the asset.
				mediaPlayer.setDataSource(fd.getFileDescriptor(),
						fd.getStartOffset(), fd.getLength());
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	private void pause() {
		// Checks isPlaying so that paused is set only when something was really stopped.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			paused = true;
		}
	}

	private void resume() {
		if (mediaPlayer != null && paused) {
			paused = false;
			mediaPlayer.start();
		}
	}

	private void stopPlay() {
		// The phone listener is removed first so that a call ending later cannot resume a released
		// player.
		stopListenPhone();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			// Nulled so that the next startPlay builds a new player.
			mediaPlayer = null;
		}
		// Cleared so that a later resume() does not start a player no call had paused.
		this.paused = false;
	}

	private void listenPhoneState() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Only one listener is registered, however many times playback starts.
			if (this.phoneCallListener == null) {
				this.phoneCallListener = new PhoneCallListener();
				tm.listen(this.phoneCallListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}

	private void stopListenPhone() {
		if (this.phoneCallListener != null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// LISTEN_NONE stops all call state callbacks for this listener.
				tm.listen(this.phoneCallListener, PhoneStateListener.LISTEN_NONE);
				this.phoneCallListener = null;
			}
		}
	}

	// deal with events in a background thread
	private class WorkThread extends HandlerThread {

		private Handler handler;

		public WorkThread() {
			super("wjwork");
		}

		@Override
		protected void onLooperPrepared() {
			// Must be set before listenApp, which hands this handler to registerReceiver.
			this.handler = new Handler(this.getLooper());
			// Runs first, so the database file exists before any receiver or network step can use
			// it.
			copyFile();
			listenApp();
			recomindNext();
			// An empty stored device id means registration has not yet succeeded.
			if (shouldRegistDevice()) {
				try {
					registDevice();
				} catch (ClientProtocolException e) {
					// All three failure paths send the same kind of reply; here isRegiste is
					// always true and from carries whatever UserReceiver last stored.
					Intent i = new Intent(SEND_USER_UPDATE);
					i.putExtra("from", from);
					i.putExtra("msg", "网络异常或信号弱!");
					i.putExtra("result", false);
					i.putExtra("isRegiste", true);
					i.setPackage(getPackageName());
					sendBroadcast(i);
				} catch (JSONException e) {
					Intent i = new Intent(SEND_USER_UPDATE);
					i.putExtra("from", from);
					i.putExtra("msg", "服务器异常,请稍后再试");
					i.putExtra("result", false);
					i.putExtra("isRegiste", true);
					i.setPackage(getPackageName());
					sendBroadcast(i);
				} catch (IOException e) {
					Intent i = new Intent(SEND_USER_UPDATE);
					i.putExtra("from", from);
					i.putExtra("msg", "服务器异常,请稍后再试");
					i.putExtra("result", false);
					i.putExtra("isRegiste", true);
					i.setPackage(getPackageName());
					sendBroadcast(i);
				}
			}
		}

		private void copyFile() {
			final File dest = getDatabasePath("wenjin");
			// Copies only when the file is absent, so an existing database is never overwritten by
			// the asset.
			final boolean ok = dest.exists();
			try {
				if (!ok) {
					// The database folder may not exist yet on first run.
					dest.getParentFile().mkdirs();
					try (FileOutputStream out = new FileOutputStream(dest);
							BufferedInputStream in = new BufferedInputStream(getAssets()
									.open("wenjin"))) {
						byte[] buffer = new byte[1024];
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						int read = in.read(buffer, 0, buffer.length);
						while (read != -1) {
							out.write(buffer, 0, read);
							read = in.read(buffer, 0, buffer.length);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
				// a half-copied database would pass for a whole one on the next start
				dest.delete();
			}
		}

		// schedule the daily reminder at 9:00, or cancel it when the reminder is switched off
		private void recomindNext() {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// The pending intent matches by class, data, type and request code 0, so each call
			// replaces or cancels the same alarm.
			Intent startService = new Intent(getBaseContext(),
					WenjinService.class);
			startService.setDataAndType(Uri.fromParts(
					"intent", SPECIFIC_REMIND, null),
					"intent/key");
			PendingIntent pi = PendingIntent.getService(getBaseContext(), 0,
					startService, PendingIntent.FLAG_UPDATE_CURRENT);

			// check date today and start at triggerTime
			Date date = new Date(System.currentTimeMillis());
			// The date is split into strings and parsed again; month is reduced by one because
			// Calendar months start at zero.
			SimpleDateFormat fomatter_yyyy = new SimpleDateFormat("yyyy");
			String year = fomatter_yyyy.format(date);
			SimpleDateFormat fomatter_mm = new SimpleDateFormat("MM");
			String month = fomatter_mm.format(date);
			SimpleDateFormat fomatter_dd = new SimpleDateFormat("dd");
			String day = fomatter_dd.format(date);

			GregorianCalendar trrigerTime = new GregorianCalendar();
			trrigerTime.set(Integer.valueOf(year), Integer.valueOf(month) - 1,
					Integer.valueOf(day), 9, 0, 0);

			// Example: at 10:30 today's 9:00 has passed, so the first alarm fires at 9:00
			// tomorrow; at 8:00 it fires today. Adding a day rolls over month and year, so 31
			// December becomes 1 January.
			if (System.currentTimeMillis() > trrigerTime.getTimeInMillis()) {
				trrigerTime.add(Calendar.DAY_OF_MONTH, 1);
			}
			// The setting is read on each call, so SettingsReceiver can switch the alarm off by
			// calling this again.
			if (!SettingActivity.System.getBoolean(WenjinService.this, "set_remind", true)) {
				am.cancel(pi);
				return;
			}
			// RTC does not wake the device, so the alarm is delivered at the next wake; repeating
			// alarms may also drift from 9:00 on newer platforms.
			am.setRepeating(AlarmManager.RTC,
					trrigerTime.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pi);
		}

		private boolean shouldRegistDevice() {
			final PhonePreference pre = PhonePreference.getInstance(getBaseContext());
			String pid = pre.getPID();
			return TextUtils.isEmpty(pid);
		}

		/**
		 * Returns false when the server reports failure; network and JSON errors propagate so that
		 * each caller can send its own failure message.
		 */
		private boolean registDevice() throws ClientProtocolException,
				JSONException, IOException {
			boolean result = false;
			String url = Constant.REGIST_DEVICE;
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String pid = PhoneUtil.getDeviceId(tm);
			DisplayMetrics dis = getResources().getDisplayMetrics();
			String model = URLEncoder.encode(Build.MODEL, "UTF-8");

			// Only the model is URL-encoded; the device id and screen size are appended as they
			// are, e.g. "resolution=1080x1920".
			url += "pid=" + pid + "&phoneModel=" + model
					+ "&os=android&resolution=" + dis.widthPixels + "x"
					+ dis.heightPixels;
			ResponseJSON info = new ResponseJSON(ApacheHttpConnection.doGet(
					null, url).getResult());

			if (info.isSuccess()) {
				// Storing the id that was sent makes shouldRegistDevice return false from now on.
				PhonePreference.getInstance(getBaseContext()).setPID(pid);
				result = true;
			}
			return result;
		}

		/**
		 * Registration goes to the server, while login is purely local. The prepared reply, with
		 * result false, is sent only on failure paths; on success true is returned and
		 * UserReceiver sends the reply.
		 */
		private boolean loginOrRegist(String name, boolean isRegiste, Uri from) {
			boolean result = false;

			Intent result2activity = new Intent(SEND_USER_UPDATE);
			result2activity.putExtra("from", from.toString());
			result2activity.putExtra("result", result);
			result2activity.putExtra("isRegiste", isRegiste);
			result2activity.setPackage(getPackageName());
			RankPreference pre = RankPreference.instance(getBaseContext());
			final WenJinApplication app = (WenJinApplication) getApplication();

			if (isRegiste) {
				String url = Constant.REGIST_USER;
				try {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					final String pid = PhoneUtil.getDeviceId(tm);
					String nameUtf = URLEncoder.encode(name, "UTF-8");
					url += "name=" + nameUtf + "&pid=" + pid;

					ResponseJSON info = new ResponseJSON(ApacheHttpConnection
							.doGet(null, url).getResult());
					JSONObject data = info.getData();
					if (info.isSuccess()) {
						// The server echoes the name in its encoded form, which is compared with
						// nameUtf below.
						final String username = data.getString("name");
						String score = data.getString("score");
						String ranking = data.getString("ranking");
						String decodedName = URLDecoder.decode(username, "UTF-8");

						User user = new User(decodedName, ranking, score);
						// The user is saved to RankPreference only when the echoed name matches
						// what was sent, but becomes the current app user either way.
						if (nameUtf.equals(username)) {
							pre.setUser(user);
						}
						app.setUser(user);
						result = true;
					} else {
						// The server's own error text is passed on to the screen.
						final String msg = info.getString("errormsg");
						result2activity.putExtra("msg", msg);
						sendBroadcast(result2activity);
					}
				} catch (UnknownHostException e) {
					// UnknownHostException and ClientProtocolException are IOException subclasses,
					// so they must come before the IOException clause to get their own messages.
					LogUtil.e(e);
					result2activity.putExtra("msg", "网络异常或者信号弱！");
					sendBroadcast(result2activity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result2activity.putExtra("msg", "网络异常！");
					sendBroadcast(result2activity);
				} catch (JSONException e) {
					e.printStackTrace();
					result2activity.putExtra("msg", "格式不正确！");
					sendBroadcast(result2activity);
				} catch (IOException e) {
					e.printStackTrace();
					result2activity.putExtra("msg", "网络异常或者信号弱！");
					sendBroadcast(result2activity);
				} catch (Exception e) {
					e.printStackTrace();
					result2activity.putExtra("msg", "网络异常或者信号弱！");
					sendBroadcast(result2activity);
				}
			} else {
				// Login reads rank and score saved locally under this name; it makes no network
				// call and always succeeds.
				User user = new User(name, pre.getRank(name),
						pre.getScore(name));
				app.setUser(user);
				result = true;
			}
			return result;
		}

		/**
		 * Uploads the current user's score. With no user, an empty name and score 0 are sent. On
		 * success it saves the returned ranking and then refreshes the leaderboard.
		 */
		private boolean commitScore() {
			boolean result = false;
			String url = Constant.GET_ORDER;
			try {
				WenJinApplication app = (WenJinApplication) getApplication();
				User user = app.getCurrentUser();
				PhonePreference prf = PhonePreference
						.getInstance(getBaseContext());
				String pid = prf.getPID();
				String un = user == null ? "" : user.getName();
				String nameUtf = URLEncoder.encode(un, "UTF-8");
				// The score travels as an int; the ranking comes back as a string.
				int score = user == null ? 0 : user.getScore();
				url += "name=" + nameUtf + "&pid=" + pid + "&score=" + score;

				ResponseJSON info = new ResponseJSON(ApacheHttpConnection
						.doGet(null, url).getResult());
				if (info.isSuccess()) {
					JSONObject data = info.getData();
					// get ranking;
					final String ranking = data.getString("ranking");
					if (user != null) {
						user.setRank(ranking);
						RankPreference rf = RankPreference
								.instance(getBaseContext());
						rf.setUser(user);
					}
					// The refresh's own result does not change the value returned here.
					this.getRankTop();
					result = true;
				} else {
					// Failure is shown by toast on this thread, which has a looper.
					Toast.makeText(WenjinService.this,
							"上传失败,服务器异常,请稍后在试!", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				LogUtil.e(e);
				Toast.makeText(WenjinService.this,
						"上传失败,网络异常或者信号弱！", Toast.LENGTH_SHORT).show();
			}
			return result;
		}

		/**
		 * The transaction wraps the clear and every insert, so a failed request, bad JSON or a
		 * non-numeric field leaves the old rows in place.
		 */
		private boolean getRankTop() {
			String url = Constant.GET_SUPY;

			try {
				SQLHelper.getInstance(getBaseContext()).getWritableDatabase()
						.beginTransaction();

				ResponseJSON info = new ResponseJSON(ApacheHttpConnection
						.doGet(null, url).getResult());
				if (info.isSuccess()) {
					SQLHelper.getInstance(getBaseContext()).clearRankTop();
					JSONArray data = info.getArrayData();
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < data.length(); i++) {
						JSONObject one = data.getJSONObject(i);
						final String name = one.getString("name");
						final String pid = one.getString("pid");
						// A non-numeric score or ranking throws NumberFormatException, which the
						// catch below logs before the transaction rolls back.
						final int score = Integer.parseInt(one
								.getString("score"));
						final int ranking = Integer.parseInt(one
								.getString("ranking"));
						HashMap<String, String> item = new HashMap<String, String>();

						item.put("rank", String.valueOf(ranking));
						item.put("name", name);
						item.put("score", String.valueOf(score));
						list.add(item);

						SQLHelper.getInstance(getBaseContext()).addRank(ranking,
								score, name, pid);
					}
					// Marking success before endTransaction in finally is what commits the new
					// rows.
					SQLHelper.getInstance(getBaseContext()).getWritableDatabase()
							.setTransactionSuccessful();
					// The finally block still runs after this return and commits.
					return true;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				SQLHelper.getInstance(getBaseContext()).getWritableDatabase()
						.endTransaction();
			}
			// Reached when the server reports failure or any step throws.
			return false;
		}
	}

	// deal with app close,pause, resume
	private class SettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Uri data = intent.getData();
			// The decoded part matches the encoded one used in onStartCommand for these plain
			// ASCII values.
			final String specPart = data.getSchemeSpecificPart();
			final String fragment = data.getFragment();
			if (SPECIFIC_SET.equals(specPart)) {
				if ("set_music".equals(fragment)) {
					// change music's on/off, restart here
					togglePlay();
				} else if ("set_remind".equals(fragment)) {
					// reschedule the daily reminder
					workThread.recomindNext();
				}
			} else if (SPECIFIC_APP.equals(specPart)) {
				if (APP_START.equals(fragment)) {
					// when app starts, open the player if necessary
					togglePlay();
				} else if (APP_PAUSE.equals(fragment)) {
					// Pauses playback, like an incoming call does.
					pause();
				} else if (APP_RESUME.equals(fragment)) {
					// Restarts playback only if pause() had stopped it.
					resume();
				} else if (APP_EXIT.equals(fragment)) {
					// when app finishes, close the player
					stopPlay();
					// clear the user's info
					((WenJinApplication) getApplication()).setUser(null);
					// close the db
					SQLHelper.getInstance(getBaseContext()).closeDB();
				}
			}
		}
	}

	// deal with user's info updating
	private class UserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Uri data = intent.getData();
			final String specPart = data.getSchemeSpecificPart();
			final String fragment = data.getFragment();
			// Stored so that device registration failures reported from onLooperPrepared can name
			// a source.
			from = data.toString();
			boolean result = true;
			// Treated as registration when the extra is missing.
			boolean isRegiste = intent.getBooleanExtra("isRegiste", true);
			if (SPECIFIC_USER.equals(specPart)) {
				// The server calls use the stored device id, so registration is retried here
				// before any user action.
				if (workThread.shouldRegistDevice()) {
					/* some times,when login user's info, the device may not get */
					try {
						// A false result skips the requested action and is reported as a failed
						// result.
						result = workThread.registDevice();
					} catch (ClientProtocolException e) {
						Intent i = new Intent(SEND_USER_UPDATE);
						i.putExtra("from", data.toString());
						i.putExtra("msg", "网络异常或信号弱");
						i.putExtra("result", false);
						i.putExtra("isRegiste", isRegiste);
						i.setPackage(getPackageName());
						context.sendBroadcast(i);
						// The failure is already reported, so the requested action and the final
						// reply are both skipped.
						return;
					} catch (JSONException e) {
						Intent i = new Intent(SEND_USER_UPDATE);
						i.putExtra("from", data.toString());
						i.putExtra("msg", "服务器异常,请稍后再试");
						i.putExtra("result", false);
						i.putExtra("isRegiste", isRegiste);
						i.setPackage(getPackageName());
						context.sendBroadcast(i);
						return;
					} catch (IOException e) {
						Intent i = new Intent(SEND_USER_UPDATE);
						i.putExtra("from", data.toString());
						i.putExtra("msg", "服务器异常,请稍后再试");
						i.putExtra("result", false);
						i.putExtra("isRegiste", isRegiste);
						i.setPackage(getPackageName());
						context.sendBroadcast(i);
						return;
					}
				}
				String name = intent.getStringExtra("name");
				if (result && USER_LOGIN.equals(fragment)) {
					result = workThread.loginOrRegist(name, isRegiste, data);
				} else if (result && USER_COMMIT.equals(fragment)) {
					result = workThread.commitScore();
				} else if (result && USER_TOP.equals(fragment)) {
					result = workThread.getRankTop();
				}
			} else if (SPECIFIC_DEVICE.equals(specPart)) {
				if (workThread.shouldRegistDevice()) {
					/* some times,when login user's info, the device may not get */
					try {
						result = workThread.registDevice();
					} catch (Exception e) {
						Intent i = new Intent(SEND_USER_UPDATE);
						i.putExtra("from", data.toString());
						i.putExtra("msg", "服务器异常,请稍后再试");
						i.putExtra("result", false);
						i.putExtra("isRegiste", isRegiste);
						i.setPackage(getPackageName());
						context.sendBroadcast(i);
						return;
					}
				}
			}
			// When login fails, nothing more is sent here.
			if (USER_LOGIN.equals(fragment) && !result) {
				return;
			}
			// Leaderboard refreshes never get a reply; device registration and score uploads do,
			// with their result.
			if (!USER_TOP.equalsIgnoreCase(fragment)) {
				Intent i = new Intent(SEND_USER_UPDATE);
				i.putExtra("from", data.toString());
				i.putExtra("result", result);
				i.putExtra("isRegiste", isRegiste);
				i.setPackage(getPackageName());
				context.sendBroadcast(i);
			}
		}
	}

	private class ExitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("---rrrrrrrrrrrr----", "---rrrrrrrrrrrr--------");
			// Releases the player directly; because the field is nulled, the next startPlay builds
			// a new one.
			if (null != mediaPlayer) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

	}

	public class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing or an active call pauses the music, and returning to idle resumes it only if
			// pause() had set paused.
			switch (state) {
			/**
			 * 电话状态为：通话状态
			 */
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				pause();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				resume();
				break;
			}
		}
	}
}
