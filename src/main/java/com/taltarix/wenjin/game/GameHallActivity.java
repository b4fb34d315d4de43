/*
 * Runs the game hall screen, where the player picks a difficulty from four corner buttons unlocked
 * by rank, then checks one or more game types, and shakes the device or presses start to launch
 * GameActivity. The difficulty and type panels swap visibility. gameType collects the checked
 * types as bit flags, mTestGrade holds the chosen difficulty, and both are passed to GameActivity
 * as extras. A shake animates the canister image through a self-reposting runnable until a message
 * about a second later stops it and starts the game. On every resume the rank, score, portrait and
 * vertical name are refreshed from the current user, and a broadcast returns the screen to
 * difficulty selection.
 */
package com.taltarix.wenjin.game;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.poem.PoemListActivity;

@SuppressLint("HandlerLeak")
public class GameHallActivity extends BaseActivity implements
		ShakeListener.OnShakeListener, DialogInterface.OnDismissListener, View.OnClickListener {

	private ImageView prodCanisterView;
	private ViewGroup testType;
	private ViewGroup testGrade;
	private ImageView img_tongguan;
	private ImageButton btnStart;
	
	/**
	 * Action of the broadcast that gradeReceiver listens for to switch back to the difficulty
	 * panel.
	 */
	public static String GRADE_RECEIVER_ACTION = "show_grade";

	/**
	 * Bit set of the checked game types; 0 means none is checked, and then MyHandler shows a
	 * prompt instead of launching.
	 */
	private int gameType = 0;

	//游戏类型
	public static final int GAME_LB = 1;
	/**
	 * The type flags are distinct powers of two so they combine with OR, e.g. LB and RB checked
	 * give 1 | 4 = 5.
	 */
	public static final int GAME_LT = 2;
	public static final int GAME_RB = 4;
	public static final int GAME_RT = 8;

	//游戏难度类型
	public static int mTestGrade;

	private ShakeListener shakeListener;
	private ImageButton LB, LT, RB, RT;
	private ImageView userImage;
	private TextView welcome, order, epithet,score;
	private int maxRank;
	/**
	 * Corner views in unlock order: index i is enabled when maxRank is at least i (0 right top, 1
	 * left top, 2 right bottom, 3 left bottom).
	 */
	private View[] rankView = new View[4];

	private CreateNameDialog cnDialog;

	private BaseActivity.ScoreReceiver scoreReceiver;

	private Handler handler = new MyHandler();
	/**
	 * Set by startGame and cleared by MyHandler; GameHallRunnable reposts itself only while it is
	 * true, so clearing it ends the canister animation.
	 */
	private boolean run = false;
	private GameHallRunnable runnable;

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			run = false;
			prodCanisterView.setImageResource(R.drawable.prod_canister_big);
			if (gameType == 0) {

				showToast("请选择游戏类型");
			} else if (nameCreated()) {

				Intent i = new Intent(GameHallActivity.this, GameActivity.class);
				i.putExtra("type", gameType);
				i.putExtra("grade", mTestGrade);
				startActivity(i);

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_activity_game_hall);

		userImage = (ImageView) findViewById(R.id.user_portrait);

		testGrade = (RelativeLayout) findViewById(R.id.test_grade);
		testType = (ViewGroup) findViewById(R.id.test_type);
		prodCanisterView = (ImageView) findViewById(R.id.test_type_pc);
		btnStart = (ImageButton) findViewById(R.id.btn_start);
		img_tongguan = (ImageView) findViewById(R.id.img_tongguan);

		shakeListener = new ShakeListener(this);
		shakeListener.setOnShakeListener(this);

		CheckBox checkLb = (CheckBox) findViewById(R.id.game_type_lb);
		checkLb.setOnCheckedChangeListener(new GameTypeCheckListener(GAME_LB));
		CheckBox checkLt = (CheckBox) findViewById(R.id.game_type_lt);
		checkLt.setOnCheckedChangeListener(new GameTypeCheckListener(GAME_LT));
		CheckBox checkRb = (CheckBox) findViewById(R.id.game_type_rb);
		checkRb.setOnCheckedChangeListener(new GameTypeCheckListener(GAME_RB));
		CheckBox checkRt = (CheckBox) findViewById(R.id.game_type_rt);
		checkRt.setOnCheckedChangeListener(new GameTypeCheckListener(GAME_RT));

		welcome = (TextView) findViewById(R.id.welcome);
		welcome.setTypeface(getTypeface(), Typeface.BOLD);
		rankView[0] = findViewById(R.id.right_top_view);
		rankView[1] = findViewById(R.id.left_top_view);
		rankView[2] = findViewById(R.id.right_bottom_view);
		rankView[3] = findViewById(R.id.left_bottom_view);
		LT = (ImageButton) findViewById(R.id.left_top);
		RT = (ImageButton) findViewById(R.id.right_top);
		RB = (ImageButton) findViewById(R.id.right_bottom);
		LB = (ImageButton) findViewById(R.id.left_bottom);
		LT.setOnClickListener(this);
		LB.setOnClickListener(this);
		RB.setOnClickListener(this);
		RT.setOnClickListener(this);

		order = (TextView) findViewById(R.id.user_order);
		epithet = (TextView) findViewById(R.id.user_epithet);
		order.setTypeface(getTypeface());
		order.setTypeface(getTypeface(), Typeface.BOLD);
		epithet.setTypeface(getTypeface());
		epithet.setTypeface(getTypeface(), Typeface.BOLD);
		score = (TextView) findViewById(R.id.user_score);
		score.setVisibility(View.VISIBLE);
		score.setTypeface(getTypeface(), Typeface.BOLD);

		// 初始难度
		mTestGrade = 0;
		//注册test grade 广播接收器
		IntentFilter filter = new IntentFilter(GRADE_RECEIVER_ACTION);
		// Registered here and unregistered only in onDestroy, so the receiver stays active while
		// the activity is paused.
		registerReceiver(gradeReceiver, filter);
	}

	@Override
	protected void initRank() {
		
		User currentUser = getCurrentUser();
		Rank r;
		if (currentUser == null) {
			r = Rank.LEVEL1;
		} else {
			r = getCurrentUserRank();
		}
		// The rank ordinal is the highest unlocked corner index, e.g. ordinal 2 enables rankView 0
		// to 2.
		maxRank = r.ordinal();

		for (int i = 0; i < 4; i++) {

			Log.e("", "maxRank >= i  ==" +maxRank + (maxRank >= i));
			rankView[i].setEnabled(maxRank >= i);
		}

		if (currentUser == null) {
			order.setText("不可用");
			score.setText("0");
		} else {
			
			order.setText(currentUser.getRank());
			score.setText(currentUser.getScore()+"");
			// While the FistTongG flag is set the completion badge is shown with its animation and
			// the flag is cleared; otherwise a score at or above the fifth rank's minimum shows
			// the badge without animation.
			if(sp.getBoolean("FistTongG", false)){
				img_tongguan.setImageResource(R.drawable.tongguan);
				Animation ani = AnimationUtils.loadAnimation(this, R.anim.tongguan);
				img_tongguan.setAnimation(ani);
				img_tongguan.startAnimation(ani);
				sp.edit().putBoolean("FistTongG", false).commit();
				
			}else if(currentUser.getScore() >=Rank.values()[4].minScore){
				img_tongguan.setImageResource(R.drawable.tongguan);
				sp.edit().putBoolean("FistTongG", false).commit();
			}
		}
		epithet.setText(r.desc);
		// Even indices of LEVEL_IMG hold the _ok images, so ordinal 2 picks index 4.
		userImage.setImageResource(LEVEL_IMG[r.ordinal() * 2]);

		// A server rank whose string matches the user's rank overrides the epithet and portrait;
		// its image index counts down, e.g. ordinal 0 gives (8 - 0 - 1) * 2 = 14 and ordinal 7
		// gives 0.
		if (currentUser != null) {
			String rank = currentUser.getRank();
			for (ServerRank sr : ServerRank.values()) {
				if (sr.rank.equals(rank)) {
					epithet.setText(sr.desc);
					userImage.setImageResource(LEVEL_IMG[(8 - sr.ordinal() - 1) * 2]);
					break;
				}
			}
		}

		if (nameCreated()) {
			String name = getCurrentUser().getName();
			// 名字竖排显示，每个字一行
			StringBuilder sb = new StringBuilder();
			// Each character is followed by a newline, so a two-character name becomes two lines.
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				sb.append(c).append("\n");
			}
			name = sb.toString();
			welcome.setText("欢迎：" + name);
		}
	}

	/**
	 * Returns true when the name dialog had to be shown, letting callers skip their action;
	 * onDismiss refreshes the rank once a user exists.
	 */
	private boolean createNameIfNeeded() {

		if (!nameCreated()) {
			showCreateNameDialog();
			return true;
		}
		return false;
	}

	private void showCreateNameDialog() {

		// Built once and reused; the activity is its dismiss listener.
		if (cnDialog == null) {
			cnDialog = new CreateNameDialog(this);
			cnDialog.setOnDismissListener(this);
		}
		cnDialog.show();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		initRank();
		shakeListener.resume();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		shakeListener.pause();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Dismissed so the dialog window is not left attached to a destroyed activity.
		if (cnDialog != null) {
			cnDialog.dismiss();
		}
		if(scoreReceiver !=null){
			unregisterReceiver(scoreReceiver);
			scoreReceiver = null;
		}
		if(gradeReceiver != null){
			// Nulled after unregistering so a repeated call skips it.
			unregisterReceiver(gradeReceiver);
			gradeReceiver = null;
		}
		
	}

	public void onTodayClicked(View v) {

		Intent i = new Intent(this, PoemListActivity.class);
		// 清除堆栈内除本activity外 其他的activity;
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onBackClicked(View v) {
		
		this.onBackPressed();
	}

	
	public void onHome(View v) {
		
		Intent i = new Intent(this, MainActivity.class);
		// 清除堆栈内除本activity外 其他的activity;
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onTest1Clicked(View v) {
		
		Log.e("直接==", v.toString()+"==onTest1Clicked");
	}

	public void onTest2Clicked(View v) {
		
		Log.e("直接==", v.toString()+"==onTest2Clicked");
	}

	public void onTest3Clicked(View v) {
		
		Log.e("直接==", v.toString()+"==onTest3Clicked");
	}

	public void onTest4Clicked(View v) {
		
		Log.e("直接==", v.toString()+"==onTest4Clicked");
	}

	private void showTestType() {
		
		// The completion badge is hidden while types are chosen and shown again with the
		// difficulty panel.
		img_tongguan.setVisibility(View.GONE);
		testGrade.setVisibility(View.GONE);
		testType.setVisibility(View.VISIBLE);
	}

	private void showTestGrade() {
		
		img_tongguan.setVisibility(View.VISIBLE);
		testGrade.setVisibility(View.VISIBLE);
		testType.setVisibility(View.GONE);
		// Stays hidden until a type box is checked again, whose listener shows it.
		btnStart.setVisibility(View.GONE);
		// Unchecking fires the type listeners, which clear their bits from gameType.
		int[] resId = new int[] { R.id.game_type_lb, R.id.game_type_lt,
				R.id.game_type_rb, R.id.game_type_rt };

		for (int i = 0; i < resId.length; i++) {
			CheckBox check = (CheckBox) findViewById(resId[i]);
			check.setChecked(false);
		}
	}

	@Override
	public void onShake() {
		
		startGame(null);
	}

	/**
	 * Acts only while the type panel is showing, so shaking on the difficulty panel does nothing.
	 * The runnable swaps canister images every 100 ms, and a message sent 1000 ms later stops it
	 * and launches the game.
	 */
	public void startGame(View view) {

		if (testType.isShown()) {
			run = true;
			runnable = new GameHallRunnable(R.drawable.prod_canister_right);
			handler.postDelayed(runnable, 100);
			playShakeMusic();
			new MyHandler().sendEmptyMessageDelayed(1, 1000);

		}
	}
	
	 public void playShakeMusic() {
	        final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.swirl);
	        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            @Override
	            public void onPrepared(MediaPlayer mp) {
	                mediaPlayer.start();
	            }
	        });
	        // The completion listener resets and releases the player that this call created.
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	                mediaPlayer.reset();
	                mediaPlayer.release();
	            }
	        });
	    }

	@Override
	public void onBackPressed() {
		
		// When the difficulty panel is hidden, back returns to it instead of leaving the activity.
		if (testGrade.getVisibility() == View.GONE) {
			// 从游戏类型选择返回游戏难度选择
			showTestGrade();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A user counts as named whenever getCurrentUser returns non-null.
	 */
	private boolean nameCreated() {
		
		User currentUser = getCurrentUser();
		return currentUser != null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// The dialog can close without a user being created, so the rank is refreshed only if one
		// now exists.
		if (nameCreated()) {
			initRank();
		}
	}

	public void onLogoutClicked(View v) {
		
		RankPreference.instance(this).clearUserInfo();
		// The current player lives in the Application; the keys cleared above are never written.
		setCurrentUser(null);
		finish();
	}

	public void onUploadClicked(View v) {
		
		commitScore(null);
	}

	public void onRankTopClicked(View v) {
		
		if (createNameIfNeeded()) {
		} else {
			gotoActivity(RankTopActivity.class);
		}
	}

	private class GameTypeCheckListener implements
			CompoundButton.OnCheckedChangeListener {

		int type;

		private GameTypeCheckListener(int type) {
			
			this.type = type;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			// Checking a box shows the start button and sets its bit, and unchecking clears only
			// that bit, e.g. 5 & ~4 = 1.
			if (isChecked) {
				btnStart.setVisibility(View.VISIBLE);
				gameType = gameType | type;

				Log.e("", "gameType:" + gameType);
			} else {
				gameType = gameType & (~type);
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		// Each corner sets mTestGrade to its index but opens the type panel only when maxRank
		// reaches that index; only the right top corner asks for a name first.
		switch (v.getId()) {
		case R.id.left_top:
			if (maxRank >= 1) {
				showTestType();
			}
			mTestGrade = 1;
			break;
		case R.id.right_top:
			if(createNameIfNeeded()){
				
			}else{
				if (maxRank >= 0) {
					showTestType();
				}
				mTestGrade = 0;
			}
			break;
		case R.id.left_bottom:
			if (maxRank >= 3) {
				showTestType();
			}
			mTestGrade = 3;
			break;
		case R.id.right_bottom:
			if (maxRank >= 2) {
				showTestType();
			}
			mTestGrade = 2;
			break;
		default:
			break;
		}
	}

	private class GameHallRunnable implements Runnable {

		private int resID;

		public GameHallRunnable(int resID) {

			this.resID = resID;
		}

		@Override
		public void run() {

			// Toggles between the left and right canister images and reposts itself every 100 ms;
			// once run is false it stops reposting.
			if (run) {
				switch (resID) {
				case R.drawable.prod_canister_right:
					resID = R.drawable.prod_canister_left;
					prodCanisterView.setImageResource(resID);
					break;
				case R.drawable.prod_canister_left:
					resID = R.drawable.prod_canister_right;
					prodCanisterView.setImageResource(resID);
					break;
				default:
					break;
				}
				// Reposts the runnable field, which holds the runnable most recently created by
				// startGame.
				handler.postDelayed(runnable, 100);
			}
		}

	}
	private  BroadcastReceiver gradeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			showTestGrade();
		}
	};

	/**
	 * Holds an ok and a no image for each level in the listed order; the code reads only the
	 * even-indexed ok images.
	 */
	private int[] LEVEL_IMG = { R.drawable.level1_ok, R.drawable.level1_no,
			R.drawable.level2_ok, R.drawable.level2_no,
			R.drawable.level3_ok, R.drawable.level3_no,
			R.drawable.level4_ok, R.drawable.level4_no,
			R.drawable.level5_ok, R.drawable.level5_no,
			
			R.drawable.level8_ok, R.drawable.level8_no,
			R.drawable.level6_ok, R.drawable.level6_no,
			R.drawable.level7_ok, R.drawable.level7_no,
	};

}
