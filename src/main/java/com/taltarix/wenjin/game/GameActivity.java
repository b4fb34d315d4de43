/*
 * Runs quiz rounds, each picked at random from the game types selected by the "type" bitmask
 * extra, and turns each answer into score, rank and portrait changes. onCreate builds the game
 * list and binds the views, then calls next(), which refills a random game, starts or stops the
 * 35-second CountDown and registers this activity as the game's OnGameOverListener. onGameOver is
 * reached from the game or from the timer running out. A wrong answer shows the fail portrait and,
 * via PostTimeHanlder after 2 s, the correct answer. A right answer adds a grade- and
 * type-dependent score, saves the user, and either shows the level-up page or starts the next
 * round via the handler.
 */
package com.taltarix.wenjin.game;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.poem.PoemListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GameActivity extends BaseActivity implements
		Game.OnGameOverListener {

	/**
	 * Hidden at the start of each round and shown by handler message 2 once the answer is
	 * revealed; its click handler onNextClicked starts a new round.
	 */
	private Button nextButton;
	private LinearLayout gameArea;
	/**
	 * Filled in onCreate from the bits of "type". If none of bits 1, 2, 4 or 8 is set, the list
	 * stays empty and next() throws on random.nextInt(0).
	 */
	private ArrayList<Game> game = new ArrayList<Game>(4);
	/**
	 * The round in play. next() clears its listener before picking a replacement, so a late
	 * game-over from the previous game no longer reaches this activity.
	 */
	private Game curGame;
	/**
	 * Rank derived from the stored score. Its ordinal picks the portrait pair, and its maxScore is
	 * the threshold for a level-up in onGameOver.
	 */
	private Rank curRank;
	private TextView countDown;
	/**
	 * One timer reused for every round; next() restarts it and onGameOver or onDestroy cancel it.
	 */
	private CountDown countDownTimer = new CountDown();


	/**
	 * Indexed by the new rank's ordinal in showLevelUpPage; for example, ordinal 1 yields "乡试".
	 */
	private String[] TEST_LEVEL = {"院试","乡试","会试","殿试"};
	/**
	 * Pairs of images: an even index holds the success image and the following odd index holds the
	 * failure image of the same level. Its 16 entries cover indices 0 to 15.
	 */
	private int[] LEVEL_IMG = {
			R.drawable.level1_ok, R.drawable.level1_no,
			R.drawable.level2_ok, R.drawable.level2_no,
			R.drawable.level3_ok, R.drawable.level3_no,
			R.drawable.level4_ok, R.drawable.level4_no,
			R.drawable.level5_ok, R.drawable.level5_no,
			R.drawable.level8_ok, R.drawable.level8_no,
			R.drawable.level6_ok, R.drawable.level6_no,
			R.drawable.level7_ok, R.drawable.level7_no,
	};

	private ImageButton btnUpload;

	private int paramType;

	private Random random;

	private TextView order;
	private TextView epithet;
	private ImageView userImage;
	private TextView gameMsg;
	private PostTimeHanlder handler;
	private TextView score;
	private TextView scoreAnimation;
	/**
	 * Selects the score table in getQuestionScore, whose keys are the ordinals of Rank.LEVEL1 to
	 * LEVEL4.
	 */
	private int mTestGrade;
	private boolean isAnimation = true;
	/**
	 * Set only when a right answer pushes the score past curRank.maxScore; onBackClicked then
	 * broadcasts so GameHallActivity can refresh.
	 */
	private boolean isUpLevel = false;//是否升级标志
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		btnUpload = (ImageButton) findViewById(R.id.upload_btn);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until handler message 5 makes it clickable again;
				// commitScore is handed this activity's handler.
				btnUpload.setClickable(false);
				commitScore(handler);
			}
		});

		gameArea = (LinearLayout) findViewById(R.id.game_area);

		Intent intent = getIntent();
		paramType = intent.getIntExtra("type", 0);
		mTestGrade = intent.getIntExtra("grade", 0);

		// Bit 1 selects FFKGame, bit 2 LLKGame, bit 4 VoiceGame and bit 8 ProdGame. Several bits may
		// be combined.
		if ((paramType & 1) != 0) {
			FFKGame ffk = new FFKGame(gameArea);
			ffk.setTypeFace(getTypeface());
			game.add(ffk);
		}

		if ((paramType & 2) != 0) { // 连连看
			LLKGame llk = new LLKGame(gameArea);
			llk.setTypeFace(getTypeface());
			game.add(llk);
		}
		
		if ((paramType & 4) != 0) {
			VoiceGame voice = new VoiceGame(gameArea);
			voice.setTypeFace(getTypeface());
			game.add(voice);
		}

		if ((paramType & 8) != 0) {
			ProdGame prod = new ProdGame(gameArea);
			prod.setTypeFace(getTypeface());
			game.add(prod);
		}

		curRank = getCurrentUserRank();
		Log.e("gamelog", "onCreate==" + curRank.toString() + curRank.maxScore);
		random = new Random();

		countDown = (TextView) findViewById(R.id.countdown);
		order = (TextView) findViewById(R.id.user_order);
		order.setTypeface(getTypeface());
		epithet = (TextView) findViewById(R.id.user_epithet);
		epithet.setTypeface(getTypeface());
		userImage = (ImageView) findViewById(R.id.user_portrait);
		gameMsg = (TextView) findViewById(R.id.game_msg);
		nextButton = (Button) findViewById(R.id.next);

		handler = new PostTimeHanlder();

		score = (TextView) findViewById(R.id.user_score);
		score.setVisibility(View.VISIBLE);
		score.setTypeface(getTypeface(),Typeface.BOLD);
		scoreAnimation  = (TextView) findViewById(R.id.score_anim);
		// Runs last because next() writes to the countdown, message, button and portrait views
		// bound above.
		next();
	}

	/**
	 * Refreshes the header from the stored user each time the activity comes back to the front.
	 */
	protected void onResume() {
		super.onResume();
		User currentUser = getCurrentUser();
		order.setText(currentUser.getRank());
		initRank(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A round's countdown and delayed steps must not reach the views of a closed game.
		countDownTimer.cancel();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Recomputes curRank from the user's score (0 when there is no user) and fills the header. If
	 * the server rank matches a ServerRank entry, that entry overrides the epithet and portrait,
	 * with failImg choosing the odd image. Example: match at index 2 with failImg true gives
	 * (8-2-1)*2+1 = 11.
	 */
	private void initRank(boolean failImg) {
		User currentUser = getCurrentUser();
		int finalScore ;
		if(currentUser!=null){
			finalScore= currentUser.getScore();
		}else{
			finalScore = 0;
		}
		curRank = RankPreference.getCurRank(finalScore);
		Log.e("gamelog", "initRank==" + curRank.toString() + curRank.maxScore);
		order.setText(currentUser.getRank());
		epithet.setText(curRank.desc);
		score.setText(""+finalScore);
		userImage.setImageResource(LEVEL_IMG[curRank.ordinal() * 2]);

		nextButton.setVisibility(View.INVISIBLE);

		// Stores the user so later getCurrentUser calls see the updated score.
		RankPreference.instance(this).setUser(currentUser);

		String rank = currentUser.getRank();
		ServerRank[] values = ServerRank.values();
		for (int i = 0; i < values.length; i++) {
			if (values[i].rank.equals(rank)) {
				epithet.setText(values[i].desc);
				userImage.setImageResource(LEVEL_IMG[(8 - i - 1)* 2 + (failImg ? 1 : 0)]);
				break;
			}
		}
		
	}
	
	/**
	 * Resets the round state, hides the next button, swaps in a random game and refills it. The
	 * timer runs only when the game asks for it, and the portrait is reset to its success image.
	 */
	private void next() {
		isAnimation = true;
		scoreAnimation.setVisibility(View.INVISIBLE);
		LianLianTextView.isOver = false;
		nextButton.setVisibility(View.INVISIBLE);
		if (curGame != null)
			curGame.setOnGameOverListener(null);

		// Example: with bits 1 and 2 set the list has two games, so nextInt(2) picks index 0 or 1.
		curGame = game.get(random.nextInt(game.size()));
		curGame.reFillIn();

		if (curGame.shouldCountTime()) {
			countDownTimer.start();
			countDown.setVisibility(View.VISIBLE);
		} else {
			countDownTimer.cancel();
			countDown.setVisibility(View.GONE);
		}

		curGame.setOnGameOverListener(this);
		gameMsg.setVisibility(View.GONE);
		userImage.setImageResource(LEVEL_IMG[curRank.ordinal() * 2]);
		User currentUser = getCurrentUser();
		String rank = currentUser.getRank();
		ServerRank[] values = ServerRank.values();
		for (int i = 0; i < values.length; i++) {
			if (values[i].rank.equals(rank)) {
				epithet.setText(values[i].desc);
				// Server rank index i maps to success image (8-i-1)*2, so index 0 gives 14 and
				// index 7 gives 0.
				userImage.setImageResource(LEVEL_IMG[(8 - i - 1) * 2]);
				break;
			}
		}
		
		// The submit button is shown only when the "type" mask includes bit 2, whichever game was
		// picked.
		if ((paramType & 2) != 0) { //是连连看的话显示提交按钮
			Button btnSubmit = (Button) findViewById(R.id.llk_submit);
			if(btnSubmit != null){
				btnSubmit.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onNextClicked(View v) {
		next();
	}

	public void onJDClicked(View v) {
		Intent i = new Intent(this,PoemListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Broadcasts only if the last answer raised the rank, then closes the activity.
	 */
	public void onBackClicked(View v) {
		if(isUpLevel){
			Intent intent = new Intent(GameHallActivity.GRADE_RECEIVER_ACTION);
			sendBroadcast(intent);
		}
		finish();
	}
	public void onBackHomeClicked(View v) {
		Intent i = new Intent(this,MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onContinueClicked(View v) {
		Intent i = new Intent(this, GameHallActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void onGameOver(boolean success) {
		LianLianTextView.isOver = true;
		curGame.pause();
		countDownTimer.cancel();
		User currentUser = getCurrentUser();
		isUpLevel = false;
		if (!success) {
			userImage.setImageResource(LEVEL_IMG[curRank.ordinal() * 2 + 1]);
			String rank = currentUser.getRank();
			ServerRank[] values = ServerRank.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].rank.equals(rank)) {
					epithet.setText(values[i].desc);
					// (8-i)*2-1 equals (8-i-1)*2+1, the failure image of the same pair as in
					// next(); index 0 gives 15.
					userImage.setImageResource(LEVEL_IMG[(8 - i)* 2 - 1]);
					break;
				}
			}
			gameMsg.setVisibility(View.VISIBLE);
			gameMsg.setText("答错了！继续努力哟！");
			// Handler message 2 runs after 2 s and reveals the answer, the next button and the
			// "正确答案如下" text.
			handler.sendEmptyMessageDelayed(2, 2000);
		} else {
			//初始得分动画
			final int questionScore = getQuestionScore();//获取当前题目分数
			scoreAnimation.setText("+"+String.valueOf(questionScore));
			scoreAnimation.setVisibility(View.VISIBLE);
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.score_animation);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = false;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					scoreAnimation.setVisibility(View.INVISIBLE);
				}
			});
			scoreAnimation.startAnimation(ani);
			// Caps the score at Rank.LEVEL5.maxScore; the sum is taken as long so it cannot wrap
			// past the cap.
			int finalScore = (int) Math.min(Rank.LEVEL5.maxScore, (long) currentUser.getScore() + questionScore);
			currentUser.setScore(finalScore);
			RankPreference.instance(this).setUser(currentUser);
			Log.e("gamelog", "onGameOver==" + curRank.toString() + curRank.maxScore);
			// curRank still holds the rank from before this answer, so crossing its maxScore means
			// a level-up; initRank below then recomputes curRank.
			if (currentUser.getScore() > curRank.maxScore) {
				isUpLevel = true;
				// The fourth rank records "FistTongG", which makes showLevelUpPage show the extra
				// image.
				if(Rank.values()[3] == curRank){
					sp.edit().putBoolean("FistTongG", true).commit();
				}
				showLevelUpPage();
			} else {
				gameMsg.setVisibility(View.VISIBLE);
				gameMsg.setText("恭喜您，答对了！");
				// Handler message 0 calls next() after 2 s, starting the next round automatically.
				handler.sendEmptyMessageDelayed(0, 2000);
			}
			initRank(false);
		}
		score.setText(""+currentUser.getScore());
	}

	/**
	 * Calls the inherited no-argument initRank, not the private initRank(boolean) of this class.
	 */
	public void goNext(View view) {
		initRank();
		next();
	}

	/**
	 * Replaces the game area's content with the success layout, built from the rank computed from
	 * the saved score. The unlock line appears only for ordinals below 4, and the view scales in
	 * and out.
	 */
	private void showLevelUpPage() {
		gameArea.removeAllViews();
		countDown.setVisibility(View.GONE);
		View successView = getLayoutInflater().inflate(R.layout.game_success, null);
		if(sp.getBoolean("FistTongG", false)){
			ImageView imageView = (ImageView) successView.findViewById(R.id.img_success_tongguan);
			imageView.setVisibility(View.VISIBLE);
		}
		gameArea.addView(successView);
		Rank cur = getCurrentUserRank();
		TextView tvSuccess = (TextView) gameArea.findViewById(R.id.tv_success);
		tvSuccess.setTypeface(getTypeface());
		TextView child = (TextView) gameArea.findViewById(R.id.kaiqi);
		child.setTypeface(getTypeface());
		if(cur.ordinal() < 4){
			String level = "开启<font color='red'>%s</font>";
			child.setText(Html.fromHtml(String.format(level ,TEST_LEVEL[Math.min(3, cur.ordinal())])));
		}else{
			child.setText("  ");
		}
		
		child = (TextView) gameArea.findViewById(R.id.huode);
		child.setTypeface(getTypeface());
		String chenghao = "获得<font color='red'>%s</font>称号";
		child.setText(Html.fromHtml(String.format(chenghao,cur.desc)));
		startScaleAnimation(gameArea);
	}

	/**
	 * Looks up points by grade, then by game type. Example: mTestGrade equal to Rank.LEVEL3's
	 * ordinal and game type 8 give 8. A game type with no entry, such as 4, gets SparseIntArray's
	 * default of 0.
	 */
	public int getQuestionScore() {
		Map<Integer,SparseIntArray> mapScore = new HashMap<Integer, SparseIntArray>();
		SparseIntArray map1 = new SparseIntArray(4);
		map1.put(8, 2);
		map1.put(2, 3);
		map1.put(1, 3);
		SparseIntArray map2 = new SparseIntArray(4);
		map2.put(8, 4);
		map2.put(2, 6);
		map2.put(1, 6);
		SparseIntArray map3 = new SparseIntArray(4);
		map3.put(8, 8);
		map3.put(2, 10);
		map3.put(1, 10);
		SparseIntArray map4 = new SparseIntArray(4);
		map4.put(8, 10);
		map4.put(2, 15);
		map4.put(1, 15);
		mapScore.put(Rank.LEVEL1.ordinal(), map1);
		mapScore.put(Rank.LEVEL2.ordinal(), map2);
		mapScore.put(Rank.LEVEL3.ordinal(), map3);
		mapScore.put(Rank.LEVEL4.ordinal(), map4);
		
		SparseIntArray map = mapScore.get(mTestGrade);
		Integer score = map.get(curGame.getGameType());
		return score;
	}

	/**
	 * Scales the group from 80% to 100% around its centre over 500 ms, then reverses once, for
	 * 1000 ms in total.
	 */
	private void startScaleAnimation(ViewGroup view) {
		ScaleAnimation animation = new ScaleAnimation(0.8f,1.0f,0.8f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(500);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		view.setAnimation(animation);
		view.startAnimation(animation);
	}

	
	/**
	 * Delayed steps of a round, posted from onGameOver or the upload flow: 0 starts the next
	 * round, 2 reveals the answer, 5 re-enables the upload button.
	 */
	private class PostTimeHanlder extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				next();
				break;
			case 2:
				curGame.showAnswer();
				nextButton.setVisibility(View.VISIBLE);
				gameMsg.setText("正确答案如下:");
				break;
			case 5:
				btnUpload.setClickable(true);
				break;
			}
		}
	}

	/**
	 * A 35-second limit ticking every 500 ms; running out counts as a wrong answer.
	 */
	private class CountDown extends CountDownTimer {

		public CountDown() {
			super(35000, 500);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds are truncated, so 34,600 ms left shows 34.
			String html = String.format("还剩<font color='red'>%d</font>秒",
					millisUntilFinished / 1000);
			Spanned fromHtml = Html.fromHtml(html);
			countDown.setText(fromHtml);
		}

		@Override
		public void onFinish() {
			onGameOver(false);
		}
	}

	public static interface OnOverListener {
		public void onOver();
	}

	/**
	 * Same target and flags as onJDClicked.
	 */
	public void onTodayClicked(View v) {
		Intent i = new Intent(this, PoemListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

}
