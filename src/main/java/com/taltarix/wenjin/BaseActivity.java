/*
 * Base for the app's activities: it tracks which screen is in front and turns lifecycle events
 * into app-level broadcasts. onCreate writes the class name into the activity_state preferences.
 * onStop and onRestart compare the running class against that record, which lets them tell the app
 * going to the background apart from moving between its own screens. The task-root activity starts
 * WenjinService and announces app exit. Subclasses call commitScore to broadcast a score-upload
 * request; the lazily registered ScoreReceiver handles the reply and is unregistered in onDestroy.
 * Helpers for toasts, navigation, a cached font and the user held in the application object are
 * shared here too.
 */
package com.taltarix.wenjin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.game.Rank;
import com.taltarix.wenjin.game.RankPreference;
import com.taltarix.wenjin.game.RankTopActivity;
import com.taltarix.wenjin.service.WenjinService;

public class BaseActivity extends Activity {

	/**
	 * One Toast reused for every message, so a new message replaces the text on screen instead of
	 * queueing behind the old one.
	 */
	private Toast toast;
	private ScoreReceiver scoreReceiver;
	/**
	 * Static so the asset font is loaded once per process; it is cleared when the task root exits.
	 */
	private static Typeface typeface;

	/**
	 * Preferences file "service", read only by the recommend-id getters.
	 */
	private SharedPreferences serviceSp;
	/**
	 * Holds "curActivity", the class name of the most recently created or restarted BaseActivity.
	 */
	public SharedPreferences sp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		serviceSp=getSharedPreferences("service", MODE_PRIVATE);
		/** activity_state文件中保存了当前activity的全类名 **/
		sp=getSharedPreferences("activity_state", MODE_PRIVATE);
		// Written in onCreate, so a newly opened screen overwrites the record before the previous
		// screen's onStop runs, and that onStop then sends no pause broadcast.
		sp.edit().putString("curActivity", getClass().getName()).commit();

		// Only the activity at the bottom of the task starts the service with the app_start data
		// URI and installs the crash handler.
		if(isTaskRoot()){//如果是程序启动的那个activity，就开启Service
			Intent service=new Intent(this,WenjinService.class);
			Uri data = Uri.fromParts("intent","app","app_start");
			service.setDataAndType(data, "intent/key");
			startService(service);



			// Any uncaught exception on any thread ends the process at once through
			// System.exit(0).
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					System.exit(0);
				}
			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();


	}

	@Override
	protected void onRestart() {
		super.onRestart();

		String curClassName=getClass().getName();
		String store=sp.getString("curActivity", curClassName);
		// If the record still names this class, no other screen was created in between, so the
		// whole app is returning from the background; otherwise we are coming back from another of
		// our screens and reclaim the record.
		if(curClassName.equals(store)){
			sendAppResumeBroadcast();
		}else{
			sp.edit().putString("curActivity", getClass().getName()).commit();
		}
	}

	/**
	 * Same action and "intent/key" type as the pause and exit broadcasts; only the data URI's
	 * fragment tells them apart.
	 */
	protected void sendAppResumeBroadcast(){
		Intent intentService = new Intent("com.taltarix.wenjin.receive");
		intentService.setDataAndType(Uri.fromParts("intent", "app", "app_resume"), "intent/key");
		sendBroadcast(intentService);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Exit is announced only when the task-root activity is really finishing, not when it is
		// merely paused; the cached font is dropped as well.
		if(isFinishing()){
			//在任务栈的根Activity结束时发送退出程序消息
			if(isTaskRoot()){//判断是否是当前任务栈的根Activity（最底部的Acitivity对应此栈的根Activity）
				Intent intentService = new Intent("com.taltarix.wenjin.receive");
				Uri data = Uri.fromParts("intent", "app", "app_exit");
				intentService.setDataAndType(data, "intent/key");
				sendBroadcast(intentService);
				typeface=null;
			}



		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stop without finishing, while the record still names this class, means the app left
		// the foreground; when another screen of ours was opened, its onCreate has already changed
		// the record.
		if(!isFinishing()){

			String curClassName=getClass().getName();
			String store=sp.getString("curActivity", curClassName);
			if(curClassName.equals(store)){//当前类就是记录的Activity的情况下才发送后台广播
				sendAppPauseBroadcast();
			}
		}
	}

	protected void sendAppPauseBroadcast(){
		Intent intentService = new Intent("com.taltarix.wenjin.receive");

		intentService.setDataAndType(Uri.fromParts("intent", "app", "app_pause"), "intent/key");
		sendBroadcast(intentService);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


		if(scoreReceiver!=null){
			unregisterReceiver(scoreReceiver);
		}
	}

	/**
	 * Handles the reply to commitScore; its data field is also the URI that commitScore sends, so
	 * requests and replies match on that string.
	 */
	public class ScoreReceiver extends BroadcastReceiver{

		Uri data = Uri.fromParts("intent", "user", "user_commit");
		private Handler handler;
		public ScoreReceiver(Handler handler){
			super();
			this.handler=handler;

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			boolean su = intent.getBooleanExtra("result",false);
			// Replies from other requests are ignored. On success it shows a toast, calls initRank
			// and opens the top ranking screen; the handler gets message 5 whether or not the
			// upload succeeded.
			if(data.toString().equals(from)){
				if(su){
					showToast("上传成功");
					initRank();
					gotoActivity(RankTopActivity.class);
				}

				if(handler!=null){
					handler.sendEmptyMessage(5);
				}

			}

		}
	}

	protected void showToast(String msg){
		if(toast==null)
			toast=Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setText(msg);
		toast.show();
	}

	protected void showToast(int res){
		showToast(getResources().getString(res));
	}

	protected void gotoActivity(Class<? extends Activity> t){
		Intent intent = new Intent(this, t);
		startActivity(intent);
	}

	/**
	 * Below API 23 this always returns the default font. Otherwise it loads hwxk.ttf from assets
	 * once and falls back to the default if the result is null.
	 */
	protected Typeface getTypeface() {

		if(isLt23Version())
			return Typeface.DEFAULT;

		if(typeface==null){
			typeface=Typeface.createFromAsset(getAssets(), "hwxk.ttf");
			if(typeface==null)
				typeface=Typeface.DEFAULT;
		}
		return typeface;
	}

	/**
	 * True for SDK_INT below 23 (Marshmallow).
	 */
	public static boolean isLt23Version(){
		int num=Build.VERSION.SDK_INT;
		if(num<Build.VERSION_CODES.M)
			return true;
		return false;
	}


	/**
	 * The receiver is created and registered only on the first call and reuses the handler given
	 * then; later calls only send a new request.
	 */
	protected void commitScore(Handler handler){

		if(scoreReceiver==null){
			scoreReceiver=new ScoreReceiver(handler);
			IntentFilter filter = new IntentFilter("com.taltarix.wenjin.send.user");
			registerReceiver(scoreReceiver, filter);
		}
		Intent intentService = new Intent("com.taltarix.wenjin.receive.user");
		Uri data=scoreReceiver.data;
		intentService.setDataAndType(data, "intent/key");
		// Restricting the request to our own package keeps other apps from receiving it.
		intentService.setPackage(getPackageName());
		sendBroadcast(intentService);

	}

	/**
	 * Hook that the upload-success path calls before opening the ranking screen; here it does
	 * nothing.
	 */
	protected void initRank() {


	}
	/**
	 * Logs the screen size, density, device model and OS version, then returns the metrics.
	 */
	protected DisplayMetrics getScreenPixel(){
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.e("DisplayMetrics", "分辨率："+dm.widthPixels+"*"+dm.heightPixels+",精度："+dm.density+",densityDpi="+dm.densityDpi);
		StringBuffer buffer=new StringBuffer();
		buffer.append("Product Model: ");
		buffer.append(Build.MODEL);
		buffer.append(",");
		buffer.append(Build.VERSION.SDK);
		buffer.append(",");
		buffer.append(Build.VERSION.RELEASE);
		Log.e("", buffer.toString());
		return dm;
	}



	/**
	 * With no logged-in user the rank is looked up as if the score were 0.
	 */
	public Rank getCurrentUserRank(){
		Rank curRank;
		User user=getCurrentUser();
		if(user!=null){
			int finalScore=user.getScore();
			curRank=RankPreference.getCurRank(finalScore);
		}else{

			curRank=RankPreference.getCurRank(0);
		}
		return curRank;
	}

	/**
	 * 从Application中获取用户
	 */
	public User getCurrentUser(){
		User user;
		WenJinApplication app=(WenJinApplication) getApplication();
		user=app.getCurrentUser();
		return user;
	}

	/**
	 * 把当前用户保存在Application中
	 *
	 * @param user
	 */
	public void setCurrentUser(User user){
		WenJinApplication app=(WenJinApplication) getApplication();
		app.setUser(user);
	}

	/**
	 * 获取本地id,不存在时返回-1
	 */
	public long getRecommendLocalId(){

		// Returns -1 when the key is absent; the server-id getter below works the same way.
		long id=serviceSp.getLong("RECOMMEND_LOCAL", -1);

		return id;
	}

	/**
	 * 获取服务器的id,不存在时返回-1
	 */
	public long getRecommendServerId(){

		long id=serviceSp.getLong("RECOMMEND_SERVER", -1);

		return id;
	}

}
