/*
 * Home screen that gets the poem database ready and then routes to reading, games, settings and
 * favourites. Once per process it checks for an app update in the background and shows a dialog
 * when one is offered. On Wi-Fi it discards the local database and hands a refresh to Updata;
 * otherwise CopyTask copies the bundled database out of assets. Both routes report through
 * mHandler's UPDATAMSG, which sets isUpdata. Tapping Read before that point shows a progress
 * dialog, and the handler later dismisses it and opens the poem list. Back has to be pressed twice
 * within two seconds to leave.
 */
package com.taltarix.wenjin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.GameHallActivity;
import com.taltarix.wenjin.net.ApacheHttpConnection;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.net.ResponseJSON;
import com.taltarix.wenjin.poem.FavouriteActivity;
import com.taltarix.wenjin.poem.PoemListActivity;
import com.taltarix.wenjin.setting.SettingActivity;
import com.taltarix.wenjin.updata.Updata;
import com.taltarix.wenjin.util.LogUtil;
import com.taltarix.wenjin.util.LoginUpdateDialog;
import com.taltarix.wenjin.util.NetUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity {

	/**
	 * Static, so the update check runs only for the first MainActivity in a process, not each time
	 * the screen is recreated.
	 */
	private static boolean isFirst=true;
	private static final String DATABASE_NAME = Environment.getExternalStorageDirectory()
			.getPath() + "/wenjin";
	private static final int UPDATAMSG = 1;



	private Updata mUpdata;
	public boolean isUpdata;
	private int downSize=0;

	private ProgressDialog mdProgressDialog;
	/**
	 * Main-thread handler shared by Updata and CopyTask; UPDATAMSG marks the data as ready.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATAMSG:
				isUpdata =true;
				// A dialog exists only if the user tapped Read while loading; in that case they
				// are taken straight to the poem list.
				if(mdProgressDialog!=null){
					mdProgressDialog.dismiss();
					gotoActivity(PoemListActivity.class);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_main);


		ShareSDK.initSDK(MainActivity.this);


		if (isFirst) {
			/** 检测版本更新 */
			new CheckUpdateTask().execute("");
			isFirst=false;
		}

		SettingActivity.System.loadDefault(this);
		mUpdata=new Updata(this, mHandler);
		/**判断网络是否可用  */
		boolean isAvailable = NetUtil.isNetAvaliableWiFi(getBaseContext());
		/** 网络可用，加载网络数据库  */
		if (isAvailable) {
			isUpdata =false;
			// The helper's open database is closed before the file is deleted, so the refresh
			// starts from an empty local copy.
			SQLHelper.getInstance(this).closeDB();
			deleteDatabase("wenjin");//删除已有数据库
			mUpdata.startUpdata();

		} else { /** 网络不可用，加载本地数据库 */
			isUpdata=false;
			/**复制数据库 */
			new CopyTask().execute("");
		}

		// getPreferences uses a file private to this activity; "first" is written once and never
		// read here.
		SharedPreferences sp=getPreferences(MODE_PRIVATE);
		if(!sp.contains("first")){
			sp.edit().putBoolean("first", false).commit();
		}

		getScreenPixel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Before the data is ready a progress dialog is shown instead of navigating, and the UPDATAMSG
	 * handler finishes the navigation.
	 */
	public void onReadClicked(View v) {
		if (isUpdata) {/** 加载数据完成 */
			gotoActivity(PoemListActivity.class);

		} else {
			mdProgressDialog = ProgressDialog.show(this, "", "正在为您加载数据...");
		}
	}



	/** 跳转游戏层  */
	public void onGameClicked(View v) {

		gotoActivity(GameHallActivity.class);

	}
	/** 跳转到设置层  */
	public void onSetClicked(View v) {

		gotoActivity(SettingActivity.class);
	}

	/** 跳转到收藏页面 */
	public void onFavouriteClicked(View v) {

		gotoActivity(FavouriteActivity.class);
	}


	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(MainActivity.this);
		sendBroadcast(new Intent("exit"));
		super.onDestroy();
	}

	/**
	 * Double-press exit: press one makes downSize 1, shows a hint and starts a 2000 ms timer that
	 * takes it back down; a second press inside that window makes it 2 and runs the normal back
	 * action.
	 */
	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			downSize++;
			if (downSize == 2) {
				super.onBackPressed();
			} else {
				Toast toast = Toast.makeText(MainActivity.this, "再按一次退出程序!",
						Toast.LENGTH_SHORT);
				toast.show();
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						synchronized (MainActivity.this) {
							// Locks on the activity, as the synchronized onKeyDown does, because
							// the timer thread changes the counter.
							downSize--;
						}
						timer.cancel();
					}
				}, 2000);
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
	
	/**
	 * 检测版本更新
	 * 
	 */
	private class CheckUpdateTask extends AsyncTask<String, Integer, String> {

		/**
		 * Runs off the main thread and returns "url@description@version", or an empty string on
		 * any network or JSON failure or when the response does not report success.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				String resultStr=ApacheHttpConnection
						.doGet(null, Constant.UPDATE).getResult().trim();
				StringBuffer sb=new StringBuffer(resultStr);
				// Only the last comma in the raw response is removed before it is parsed as JSON.
				int index=sb.lastIndexOf(",");
				if(index!=-1){
					sb.deleteCharAt(index);
				}
				
				String resultBody=sb.toString();
				ResponseJSON resonse = new ResponseJSON(resultBody);
				if (resonse.isSuccess()) {
					
					return Constant.HOST+resonse.getData().getString("updateUrl")+"@"+resonse.getData().getString("description")+"@"+resonse.getData().getString("version");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			if (!TextUtils.isEmpty(result) ) {
				Log.e("result", result);
				//显示升级对话框
				String url=result.split("@")[0];
				// Splits on "@" in the order the background step joined the three fields: url,
				// description, version.
				String description=result.split("@")[1];
				String version=result.split("@")[2];
				LoginUpdateDialog dialog=new LoginUpdateDialog(MainActivity.this, R.style.Transparent, url, description, version);
				dialog.show();
			}
		}

	}

	/**
	 * 网络不可用、复制本地数据库
	 * 
	 */
	private class CopyTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * The existing database file is always replaced: it is deleted first when present, then
		 * the bundled "wenjin" asset is copied in 1024-byte chunks.
		 */
		@Override
		protected Boolean doInBackground(String... params) {

			File db = MainActivity.this.getDatabasePath("wenjin");
			Log.e("", db.getAbsolutePath());
			if (!db.exists()) {
				try {
					db.getParentFile().mkdirs();
					try (FileOutputStream out = new FileOutputStream(db);
							BufferedInputStream in = new BufferedInputStream(
									MainActivity.this.getAssets().open("wenjin"))) {
						byte[] buffer = new byte[1024];
						int n = in.read(buffer, 0, buffer.length);
						while (n != -1) {
							out.write(buffer, 0, n);
							n = in.read(buffer, 0, buffer.length);
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
					// A failed copy deletes the partial file so that no half-written database is
					// left behind.
					deleteDatabase("wenjin");
				}
			}else{
				// 文件已存在再复制一次
				deleteDatabase("wenjin");
				try {
					db.getParentFile().mkdirs();
					try (FileOutputStream out = new FileOutputStream(db);
							BufferedInputStream in = new BufferedInputStream(
									MainActivity.this.getAssets().open("wenjin"))) {
						byte[] buffer = new byte[1024];
						int n = in.read(buffer, 0, buffer.length);
						while (n != -1) {
							out.write(buffer, 0, n);
							n = in.read(buffer, 0, buffer.length);
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
					deleteDatabase("wenjin");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Signals readiness even when the copy failed.
			mHandler.sendEmptyMessage(UPDATAMSG);
		}

	}

}
