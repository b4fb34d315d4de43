/*
 * Shows a result page filled entirely from intent extras: "paiming", "chenghao", "img", "jifen",
 * "jibie" and "name". onCreate binds the header views, then initRank fills the header and
 * showFailInfo the detail lines, with the score laid out vertically by horToVer. Buttons lead
 * home, to the poem list or back to GameHallActivity.
 */
package com.taltarix.wenjin.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.poem.PoemListActivity;

public class GameFailActivity extends BaseActivity {
	private TextView order;
	private TextView epithet;
	private ImageView userImage;
	private ScoreReceiver scoreReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_fail);

		order = (TextView) findViewById(R.id.user_order);
		order.setTypeface(getTypeface());
		epithet = (TextView) findViewById(R.id.user_epithet);
		epithet.setTypeface(getTypeface());
		userImage = (ImageView) findViewById(R.id.user_portrait);
		initRank();
		showFailInfo();
	}

	@Override
	protected void initRank() {
		order.setText(getIntent().getStringExtra("paiming"));
		epithet.setText(getIntent().getStringExtra("chenghao"));
		userImage.setImageResource(getIntent().getIntExtra("img", 0));
	}

	private void showFailInfo() {
		TextView title = (TextView) findViewById(R.id.chenghao);
		title.setText("称号:" + getIntent().getStringExtra("chenghao"));
		title.setTypeface(getTypeface());
		TextView ranking = (TextView) findViewById(R.id.paiming);
		ranking.setText("目前排名：" + getIntent().getStringExtra("paiming"));
		ranking.setTypeface(getTypeface());
		TextView score = (TextView) findViewById(R.id.jifen);
		// The score is an int extra defaulting to 0, turned into one character per line.
		score.setText(horToVer("积分：" + getIntent().getIntExtra("jifen", 0)));
		score.setTypeface(getTypeface());
		TextView level = (TextView) findViewById(R.id.jibie);
		level.setText("科考级别：" + getIntent().getStringExtra("jibie"));
		level.setTypeface(getTypeface());
		TextView greeting = (TextView) findViewById(R.id.nihao);
		greeting.setText(getIntent().getStringExtra("name") + "，您好！");
		greeting.setTypeface(getTypeface());
	}

	/**
	 * Puts a newline after each character, then drops the last one. Example: "积分：5" becomes
	 * "积\n分\n：\n5". Needs non-empty text, since an empty string would make substring(0, -1) throw;
	 * the fixed prefix above ensures this.
	 */
	private String horToVer(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			sb.append(text.charAt(i));
			sb.append("\n");
		}
		return sb.substring(0, sb.length() - 1);
	}

	public void onBackClicked(View v) {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	public void onTodayClicked(View v) {
		Intent i = new Intent(this, PoemListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onContinueClicked(View v) {
		Intent i = new Intent(this, GameHallActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	public void onUploadClicked(View v) {
		// Passes no handler, unlike GameActivity, which passes its own so the upload button can be
		// re-enabled.
		commitScore(null);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if(scoreReceiver!=null){
			unregisterReceiver(scoreReceiver);
			scoreReceiver = null;
		}
	}
	
}
