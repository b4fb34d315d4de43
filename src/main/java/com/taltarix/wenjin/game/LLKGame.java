/*
 * Implements a matching game over eight poem lines: the first four and the last four are shuffled
 * separately and shown in a LianLianTextView, where the player draws lines between them. order
 * keeps each shown line's original index, and a line is correct when the original indices at its
 * ends differ by 4, i.e. original lines k and k + 4 form a pair. The connect and reset callbacks
 * keep running totals of drawn and correct lines, and the submit button judges the round once
 * exactly four lines are drawn. showAnswer hands order back to the view to draw the correct pairs.
 */
package com.taltarix.wenjin.game;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltarix.wenjin.R;

import java.util.Random;

public class LLKGame extends Game implements
		LianLianTextView.OnLineConnectedListener {

	private LianLianTextView llk;
	private int lineCount;
	private int lineSuccessCount;

	private Button commitButon;
	private String[] LLKData = new String[8];
	/**
	 * order[i] is the original index of the line shown at position i.
	 */
	private int[] order = new int[8];
	private Random random;
	private Typeface typeFace;

	public LLKGame(ViewGroup content) {
		super(content, R.layout.game_llk);
		setGameType(2);
		random = new Random();

	}

	

	public void setTypeFace(Typeface typeface) {
		this.typeFace = typeface;
	}

	@Override
	protected void fillIn(ViewGroup content) {

		LLKData = PoemFactory.getInstance(context()).getConnectLines(true);
		for (String info : LLKData) {
			Log.i("LLKData：", info);
		}

		llk = (LianLianTextView) content.findViewById(R.id.llk_textview);
		commitButon = (Button) content.findViewById(R.id.llk_submit);
		commitButon.setOnClickListener(new LLKCommitOnClickListener());

		llk.setOnLineConnectedListener(this);

		// Identity start: order[i] = i for all eight positions.
		for (int i = 0; i < order.length / 2; i++) {
			order[i] = i;
			order[i + 4] = i + 4;
		}

		// 上下两组各自打乱，诗句与序号同步交换
		for (int i = 0; i < order.length / 2; i++) {
			// Each step swaps position i with a random position in the same half, so top lines
			// stay in 0 to 3 and bottom lines in 4 to 7; both arrays get the same swap so order
			// stays aligned with the text.
			int pos = random.nextInt(4);
			swap(order, i, pos);
			swap(LLKData, i, pos);
			pos = random.nextInt(4) + 4;
			swap(order, i + 4, pos);
			swap(LLKData, i + 4, pos);
		}

		for (int i = 0; i < 8; i++) {
			Log.i("order：", order[i] + "=" + LLKData[i]);
		}

		int maxLength = 0;
		for (int i = 0; i < LLKData.length; i++) {
			if (maxLength < LLKData[i].length()) {
				maxLength = LLKData[i].length();
			}
		}

		// Shorter lines are padded with spaces to the longest length, top lines on the left and
		// bottom lines on the right, e.g. a 5-character line with maxLength 7 gets two spaces.
		for (int i = 0; i < LLKData.length; i++) {
			if (maxLength > LLKData[i].length()) {
				Log.e("", "诗句长度不足，补空格！");
				StringBuilder builder = new StringBuilder();
				for (int j = 0; j < maxLength - LLKData[i].length(); j++) {
					builder.append(" ");
				}
				if (i > 3) {
					LLKData[i] = LLKData[i] + builder.toString();
				} else {
					LLKData[i] = builder.toString() + LLKData[i];
				}
			}
		}

		llk.setPoemText(LLKData);
		llk.setTypeface(typeFace);

		// Both counters restart with every new set of lines.
		lineCount = 0;
		lineSuccessCount = 0;
	}

	public void swap(int[] order, int pos1, int pos2) {
		int temp = order[pos1];
		order[pos1] = order[pos2];
		order[pos2] = temp;
	}

	public void swap(String[] order, int pos1, int pos2) {
		String temp = order[pos1];
		order[pos1] = order[pos2];
		order[pos2] = temp;
	}

	@Override
	public void onLineConnected(LianLianTextView.Line line) {

		lineCount++;
		int start = line.getStart();
		int end = line.getEnd();
		// E.g. ends whose original indices are 1 and 5 give |1 - 5| = 4, a correct pair.
		if (Math.abs(order[start] - order[end]) == 4) {
			lineSuccessCount++;
		}
	}

	@Override
	public void onLineConnectedReset(LianLianTextView.Line line) {

		// Undoes exactly what onLineConnected added for the same line.
		lineCount--;
		int start = line.getStart();
		int end = line.getEnd();
		if (Math.abs(order[start] - order[end]) == 4) {
			lineSuccessCount--;
		}
	}

	class LLKCommitOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Ignored until exactly four lines are drawn; the round succeeds only when all four
			// are correct, and the button is hidden after either result.
			if (lineCount == 4) {

				if (lineSuccessCount == 4) {
					lineCount = 0;
					onSuccess();
				} else {
					lineCount = 0;
					onFail();
				}
				v.setVisibility(View.INVISIBLE);
			}
		}

	}

	class GroupPoem {

		private int group;
		private String poemText;

		public GroupPoem() {
			super();
		}

		public GroupPoem(int group, String poemText) {
			super();
			this.group = group;
			this.poemText = poemText;
		}

		public int getGroup() {
			return group;
		}

		public void setGroup(int group) {
			this.group = group;
		}

		public String getPoemText() {
			return poemText;
		}

		public void setPoemText(String poemText) {
			this.poemText = poemText;
		}

		@Override
		public String toString() {
			return " [group=" + group + ", poemText=" + poemText + "]";
		}

	}

	@Override
	protected void showAnswer() {
		for (int i = 0; i < 8; i++) {
			Log.i("order2222：", order[i] + "=" + LLKData[i]);
		}
		llk.setLines(order);
	}

}
