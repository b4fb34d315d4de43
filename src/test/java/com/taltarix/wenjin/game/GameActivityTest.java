/*
 * Plays each game type of GameActivity on a copied database with a fixed player who starts at
 * score 0. The tests drag a stick onto the grid, answer through the voice dialog, join lines by
 * touch and flip cards. They then check the message, the score, the saved score-rank and the next
 * button. partner looks up the line after a given one in poem_lines, which gives each puzzle's
 * right answer.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.iflytek.ui.RecognizerDialog;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.db.SQLHelper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Native graphics give the text its real height, which LianLianTextView lays its lines out by. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest extends WenjinTestCase {

	private User user;

	@Before
	public void player() throws Exception {
		copyDatabase();
		user = new User("李白", "第4名", 0);
		((WenJinApplication) app).setUser(user);
	}

	/**
	 * The game type and grade go in as "type" and "grade" extras, and launch builds and shows the
	 * activity.
	 */
	private GameActivity play(int type, int grade) {
		Intent i = new Intent(app, GameActivity.class);
		i.putExtra("type", type);
		i.putExtra("grade", grade);
		return launch(GameActivity.class, i);
	}

	private static String text(View cell) {
		return ((TextView) cell.findViewById(R.id.tv)).getText().toString();
	}

	private static String text(Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** The line after this one in its poem: the other half of the couplet. */
	private String partner(String line) {
		// Each line is paired with the row of the same poem whose id is one higher, matched on the
		// trimmed text; if no row matches, getString throws.
		Cursor c = SQLHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT b.line FROM poem_lines a, "
				+ "poem_lines b WHERE a.line = ? AND b.pid = a.pid AND b.id = a.id + 1", new String[] { line.trim() });
		c.moveToFirst();
		String next = c.getString(0);
		c.close();
		return next;
	}

	/** Drags the right (or a wrong) stick of the drawn question onto the poem. */
	private void dragStick(GameActivity game, boolean right) {
		GridView grid = (GridView) game.findViewById(R.id.grid);
		String answer = null;
		// The hidden character is the cell drawn in transparent text; all six cells are scanned,
		// and the last such cell wins.
		for (int i = 0; i < 6; i++) {
			TextView cell = (TextView) grid.getChildAt(i);
			if (cell.getCurrentTextColor() == Color.TRANSPARENT) {
				answer = cell.getText().toString();
			}
		}
		for (int id : new int[] { R.id.prod1, R.id.prod2, R.id.prod3 }) {
			View stick = game.findViewById(id);
			// Comparing with right picks the first stick whose text, without newlines, equals the
			// answer, or else the first stick that does not.
			if (right == text(game, id).replace("\n", "").equals(answer)) {
				Rect r = new Rect();
				grid.getGlobalVisibleRect(r);
				// A touch down at (1, 1) on the stick starts the drag, and the up at the grid's
				// centre, in the screen coordinates from getGlobalVisibleRect, drops it there.
				touch(stick, MotionEvent.ACTION_DOWN, 1, 1);
				touch(stick, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
				return;
			}
		}
	}

	@Test
	public void aRightAnswerAddsItsPointsAndOpensTheNextRank() {
		// At 95, the 10 points for a grade 3 win bring the score to 105, which gives the title and
		// opens the next rank.
		user.setScore(95);
		GameActivity game = play(GameHallActivity.GAME_RT, 3);
		ShadowLooper.idleMainLooper();
		dragStick(game, true);
		assertEquals("105", text(game, R.id.user_score));
		// The saved entry is the new score, a dash and the player's unchanged rank text.
		assertEquals("105-第4名", RankPreference.instance(app).getScoreRank("李白"));
		assertEquals("获得秀才称号", text(game, R.id.huode));
		assertEquals("开启乡试", text(game, R.id.kaiqi));
	}

	@Test
	public void voiceGameIsPlayedThroughTheRecognizer() {
		GameActivity game = play(GameHallActivity.GAME_RB, 0);
		GridView grid = (GridView) game.findViewById(R.id.grid);
		String hidden = null;
		for (int i = 0; i < 6; i++) {
			// The cells are built through the adapter here instead of being read from the grid's
			// children.
			TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
			if (cell.getCurrentTextColor() == Color.TRANSPARENT) {
				hidden = cell.getText().toString();
			}
		}
		game.findViewById(R.id.speakerVoice).performClick();
		RecognizerDialog dialog = (RecognizerDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("我说：" + hidden);
		dialog.findViewById(android.R.id.button1).performClick();
		assertEquals("恭喜您，答对了！", ((TextView) game.findViewById(R.id.game_msg)).getText().toString());
	}

	@Test
	public void aWrongAnswerOrTheTimeoutShowsTheAnswerAndTheNextButton() {
		GameActivity game = play(GameHallActivity.GAME_RT, 0);
		ShadowLooper.idleMainLooper();
		dragStick(game, false);
		assertEquals("答错了！继续努力哟！", text(game, R.id.game_msg));
		// Two seconds after the wrong answer, the message turns to the answer prompt and the next
		// button shows, while the score stays 0.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("正确答案如下:", text(game, R.id.game_msg));
		assertEquals(View.VISIBLE, game.findViewById(R.id.next).getVisibility());
		assertEquals("0", text(game, R.id.user_score));
		game = play(GameHallActivity.GAME_LB, 0);
		ShadowLooper.idleMainLooper();
		// In the flip game one card is turned and 35 seconds of main-looper time pass, so the time
		// runs out.
		flip((GridView) game.findViewById(R.id.gv), 1);
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		assertEquals("答错了！继续努力哟！", text(game, R.id.game_msg));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, game.findViewById(R.id.next).getVisibility());
		// The grid is looked up again after the timeout, and card 1's button is gone.
		GridView grid = (GridView) game.findViewById(R.id.gv);
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.btn).getVisibility());
		// Next hides itself and deals again, so the grid is fetched once more before card 2 is
		// flipped.
		game.findViewById(R.id.next).performClick();
		assertEquals(View.INVISIBLE, game.findViewById(R.id.next).getVisibility());
		ShadowLooper.idleMainLooper();
		grid = (GridView) game.findViewById(R.id.gv);
		flip(grid, 2);
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.btn).getVisibility());
	}

	private int scoreAfterAWin(int type, int grade, int score) {
		user.setScore(score);
		// onGameOver(true) is called directly without playing, so only the points awarded for a
		// win are measured.
		play(type, grade).onGameOver(true);
		return user.getScore();
	}

	@Test
	public void pointsFollowTheGradeAndTypeUpToTheCap() {
		// RT gives 2 points at grade 0 and 8 at grade 2, LB gives 6 at grade 1, and LT gives 15 at
		// grade 3.
		assertEquals(2, scoreAfterAWin(GameHallActivity.GAME_RT, 0, 0));
		assertEquals(108, scoreAfterAWin(GameHallActivity.GAME_RT, 2, 100));
		assertEquals(6, scoreAfterAWin(GameHallActivity.GAME_LB, 1, 0));
		assertEquals(15, scoreAfterAWin(GameHallActivity.GAME_LT, 3, 0));
		// One below Integer.MAX_VALUE plus a win's points ends at Integer.MAX_VALUE instead of
		// wrapping to a negative number.
		assertEquals(Integer.MAX_VALUE, scoreAfterAWin(GameHallActivity.GAME_LB, 3, Integer.MAX_VALUE - 1));
	}

	/** Joins top column i to the other half of top line (i + shift) % 4, submitting after three lines and four. */
	private void drawLines(GameActivity game, int shift) throws Exception {
		LianLianTextView llk = (LianLianTextView) game.findViewById(R.id.llk_textview);
		// poemText is read by reflection: indexes 0 to 3 hold the top row and 4 to 7 the bottom
		// row.
		Field f = LianLianTextView.class.getDeclaredField("poemText");
		f.setAccessible(true);
		String[] poem = (String[]) f.get(llk);
		// Each of the four columns is a quarter of the view wide; touches land at column centres,
		// at y 1 for the top row and height - 1 for the bottom row.
		float w = llk.getWidth() / 4f;
		for (int i = 0; i < 4; i++) {
			// With shift 0 each top line is joined to its own partner; with shift 1 it is joined
			// to the next line's partner, so every join is wrong.
			String bottom = partner(poem[(i + shift) % 4]);
			for (int j = 4; j < 8; j++) {
				if (poem[j].trim().equals(bottom)) {
					touch(llk, MotionEvent.ACTION_DOWN, w * i + w / 2, 1);
					touch(llk, MotionEvent.ACTION_UP, w * (j - 4) + w / 2, llk.getHeight() - 1);
					ShadowLooper.idleMainLooper();
				}
			}
			// Submitting with only three lines drawn must leave the message hidden.
			if (i == 2) {
				game.findViewById(R.id.llk_submit).performClick();
				assertEquals(View.GONE, game.findViewById(R.id.game_msg).getVisibility());
			}
		}
		game.findViewById(R.id.llk_submit).performClick();
	}

	@Test
	public void llkSucceedsOnlyWhenEachLineJoinsACouplet() throws Exception {
		GameActivity game = play(GameHallActivity.GAME_LT, 0);
		ShadowLooper.idleMainLooper();
		drawLines(game, 0);
		assertEquals("恭喜您，答对了！", text(game, R.id.game_msg));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		drawLines(game, 1);
		assertEquals("答错了！继续努力哟！", text(game, R.id.game_msg));
	}

	private static void flip(GridView grid, int position) {
		touch(grid.getChildAt(position), MotionEvent.ACTION_DOWN, 1, 1);
		// 400 ms of looper time lets each flip finish before the next touch.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	@Test
	public void ffkKeepsAPairOnlyWhenItsHalvesMatch() {
		GameActivity game = play(GameHallActivity.GAME_LB, 0);
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) game.findViewById(R.id.gv);
		// partner[i] holds the position, 6 to 9, of the bottom card that matches top card i, 1 to
		// 4; index 0 is unused.
		int[] partner = new int[5];
		for (int i = 1; i < 5; i++) {
			for (int j = 6; j < 10; j++) {
				if (partner(text(grid.getChildAt(i))).equals(text(grid.getChildAt(j)))) {
					partner[i] = j;
				}
			}
		}
		// Any bottom card other than card 1's partner is wrong: 6 is used unless it is the
		// partner, in which case 7 is used.
		int wrong = partner[1] == 6 ? 7 : 6;
		flip(grid, 1);
		flip(grid, wrong);
		// A mismatched card turns red, and after one second card 1's button shows again.
		assertEquals(Color.RED, ((TextView) grid.getChildAt(wrong).findViewById(R.id.tv)).getCurrentTextColor());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.btn).getVisibility());
		// Flipping each top card and then its partner in turn completes the board.
		for (int i = 1; i < 5; i++) {
			flip(grid, i);
			flip(grid, partner[i]);
		}
		assertEquals("恭喜您，答对了！", text(game, R.id.game_msg));
	}
}
