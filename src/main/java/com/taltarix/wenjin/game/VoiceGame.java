/*
 * Runs a spoken-answer poem quiz: a six-cell grid hides one cell, and tapping the speaker opens
 * the speech recognizer dialog. onResults checks whether recognized text contains the hidden
 * answer, and on the last batch it dismisses the dialog and calls onSuccess or onFail. onEnd fails
 * the round unless the game is already over. showAnswer reveals the hidden cell.
 */
package com.taltarix.wenjin.game;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltarix.wenjin.R;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.Random;

public class VoiceGame extends Game implements View.OnClickListener,
		RecognizerDialogListener {

	private Typeface typeFace;

	public VoiceGame(ViewGroup container) {
		super(container, R.layout.game_yy);
		// Field initializers run after the super constructor and before this body, so iatDialog
		// already exists here.
		iatDialog.setListener(this);
		iatDialog.setEngine("sms", "", null);
		iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
	}

	private Random random = new Random();
	private GridView grid;
	private ImageButton speakerVoice;

	private RecognizerDialog iatDialog = new RecognizerDialog(context(), "appid="
			+ context().getString(R.string.app_id));

	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}

	@Override
	protected void fillIn(ViewGroup container) {
		grid = (GridView) id(R.id.grid);
		speakerVoice = (ImageButton) id(R.id.speakerVoice);
		speakerVoice.setOnClickListener(this);
		TypedArray a = context()
				.obtainStyledAttributes(
						android.R.style.TextAppearance_Large,
						new int[] { android.R.attr.textSize });
		grid.setColumnWidth(a.getDimensionPixelSize(0, 40));
		a.recycle();

		startGame();
	}

	private void startGame() {
		// Cleared per question so a new round can succeed.
		successed = false;
		int gameType = random.nextInt(3);
		if (gameType == 0) {
			lineGame();
		} else {
			if (gameType == 1) {
				nameGame();
			} else {
				authorGame();
			}
		}
	}

	private void lineGame() {
		fillGame(PoemFactory.getInstance(context()).getPoemLine(false));
	}

	private void authorGame() {
		fillGame(PoemFactory.getInstance(context()).getPoemAuthor(false));
	}

	private void nameGame() {
		fillGame(PoemFactory.getInstance(context()).getPoemName(false));
	}

	private String answer;

	private void fillGame(PoemFactory.PoemGameItem item) {
		// Only the first answer entry is matched against speech.
		answer = item.getAnswer()[0];
		adapter = new ProdAdapter(item.getQuestion(), item.getQuesPosi());
		grid.setAdapter(adapter);
	}

	private ProdAdapter adapter;

	private class ProdAdapter extends BaseAdapter {

		String[] poem;
		int quesPosi;
		boolean showAns;

		public ProdAdapter(String[] poem, int quesPosition) {
			this.poem = poem;
			this.quesPosi = quesPosition;
			this.showAns = false;
		}

		void showAnswer() {
			// Skips a redundant refresh when already revealed.
			if (!showAns) {
				this.showAns = true;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return poem[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v;
			if (convertView == null) {
				v = (TextView) inflater().inflate(R.layout.item_game_prod,
						parent, false);
			} else {
				v = (TextView) convertView;
			}
			v.setText(poem[position]);

			// Cell 5 is wrapped in ︽ ︾ and centred; cell 4 is bottom-aligned and cells 0–3 are
			// top-aligned.
			if (position == 5) {
				String string = "︽"+poem[position]+"︾";
				 v.setText(string);
				v.setGravity(Gravity.CENTER);
			} else if (position == 4) {
				v.setGravity(Gravity.BOTTOM);
			} else {
				v.setGravity(Gravity.TOP);
			}
			
			// The hidden cell draws its text transparent over voice_bg until the reveal.
			if (position == quesPosi && !showAns) {
				v.setTextColor(Color.TRANSPARENT);
				v.setBackgroundResource(R.drawable.voice_bg);
			} else {
				v.setTextColor(Color.BLACK);
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			v.setTypeface(typeFace);
			return v;
		}

	}

	@Override
	public void onClick(View v) {
		iatDialog.show();
	}

	private boolean successed;

	@Override
	public void onEnd(SpeechError error) {
		iatDialog.dismiss();
		// A session that ends after its last results was already judged in onResults.
		if (!isGameOvered()) {
			onFail();
		}
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Once a match is recorded, later batches are skipped.
		if (successed) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult result : results) {
			builder.append(result.text);
			// A substring match: answer "李白" matches the recognized text "是李白写的".
			if (result.text.contains(answer)) {
				successed = true;
				break;
			}
		}
		// Only the final batch triggers onSuccess or onFail.
		if (isLast) {
			iatDialog.dismiss();
			if (successed) {
				onSuccess();
			} else {
				onFail();
			}
		}
	}

	@Override
	protected void showAnswer() {
		adapter.showAnswer();
	}

}
