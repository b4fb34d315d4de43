/*
 * Runs a poem quiz in which the player drags one of three vertical text strips onto a six-cell
 * poem grid whose answer cell is hidden. fillIn binds the views and sizes the grid, then startGame
 * picks a random question kind and fillGame loads the grid adapter and the strips. Each strip's
 * touch listener shows a floating copy that follows the finger. On release, a drop inside the grid
 * or a fast fling is judged: the right strip reveals the grid and calls onSuccess, a wrong one
 * calls onFail. isError is shared between the listener and the adapter so that a wrong drop
 * colours the hidden cell red.
 */
package com.taltarix.wenjin.game;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;

import java.util.Random;

// 将诗签拖到诗句网格中作答
public class ProdGame extends Game {

	/**
	 * The three answer strips; index i matches entry i of the answer array and the dragPosition of
	 * the listener built for it.
	 */
	private TextView[] prod = new TextView[3];
	private ImageView prodCanister;
	ProdAdapter adapter;
	private GridView grid;
	public Typeface typeFace;
	/**
	 * Index of the correct strip, compared with dragPosition on release.
	 */
	int prodAnsPos;
	/**
	 * Set only by a drop inside the grid, so a fling outside leaves its earlier value; the adapter
	 * reads it only after the answer is shown.
	 */
	private boolean isError = false;

	public ProdGame(ViewGroup container) {
		super(container, R.layout.game_cq);
		setGameType(8);
	}

	/**
	 * The strips get the face only in fillIn, so a face set later reaches grid cells drawn
	 * afterwards but not the strips.
	 */
	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}

	Random random = new Random();

	@Override
	protected void fillIn(ViewGroup container) {
		prodCanister = (ImageView) id(R.id.prod_canister);
		grid = (GridView) id(R.id.grid);
		prod[0] = (TextView) id(R.id.prod1);
		prod[0].setOnTouchListener(new LongClickListener(0));
		prod[0].setTypeface(typeFace); 
		prod[1] = (TextView) id(R.id.prod2);
		prod[1].setOnTouchListener(new LongClickListener(1));
		prod[1].setTypeface(typeFace);
		prod[2] = (TextView) id(R.id.prod3);
		prod[2].setOnTouchListener(new LongClickListener(2));
		prod[2].setTypeface(typeFace);

		// The theme's large text size becomes the column width, making each cell about one large
		// glyph wide; 40 px is used if the attribute is missing.
		TypedArray a = context()
				.getTheme()
				.obtainStyledAttributes(
						android.R.style.TextAppearance_Large,
						new int[] { android.R.attr.textSize });
		grid.setColumnWidth(a.getDimensionPixelSize(0, 40));
		a.recycle();

		startGame();
	}

	private void startGame() {
		// nextInt(3) yields 0, 1 or 2, choosing a line, name or author question.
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
		prodCanister.setImageResource(R.drawable.canister_line);
		fillGame(PoemFactory.getInstance(context()).getPoemLine(true));
	}

	private void authorGame() {
		prodCanister.setImageResource(R.drawable.canister_author);
		fillGame(PoemFactory.getInstance(context()).getPoemAuthor(true));
	}

	private void nameGame() {
		prodCanister.setImageResource(R.drawable.canister_name);
		fillGame(PoemFactory.getInstance(context()).getPoemName(true));
	}

	/**
	 * Each answer is written one character per line so the strip reads vertically, for example
	 * "春风" becomes "春\nfeng" in form; the trailing newline is dropped. Only prod[0..2] exist, so
	 * more than three answers would throw.
	 */
	private void fillGame(PoemFactory.PoemGameItem item) {
		adapter = new ProdAdapter(item.getQuestion());
		String[] prodA = item.getAnswer();
		for (int i = 0; i < prodA.length; i++) {
			StringBuilder ansText = new StringBuilder();
			for (int j = 0; j < prodA[i].length(); j++) {
				ansText.append(prodA[i].charAt(j)).append("\n");
			}
			if (ansText.length() > 0) {
				ansText.deleteCharAt(ansText.length() - 1);
			}
			String temp = ansText.toString();
			 // Both ASCII and full-width brackets become the vertical forms ︵ and ︶ so that they
			 // sit correctly in a vertical column.
			 temp = temp.replaceAll("\\(", "︵").replaceAll("\\)", "︶");
			 temp = temp.replaceAll("（", "︵").replaceAll("）", "︶");
		    prod[i].setText(temp);
		}

		grid.setAdapter(adapter);
		// Must follow the creation of the adapter, which it updates and refreshes.
		setAnswerPosition(item.getQuesPosi(), item.getAnswerPosi());
	}

	public void setAnswerPosition(int poem, int prod) {
		adapter.setAnswerPosition(poem);
		prodAnsPos = prod;
	}

	private class ProdAdapter extends BaseAdapter {

		String[] poem;
		/**
		 * -1 means no hidden cell until setAnswerPosition is called.
		 */
		int ansPoi;
		boolean showAns;

		public ProdAdapter(String[] poem) {
			this.poem = poem;
			ansPoi = -1;
			showAns = false;
		}

		void setAnswerPosition(int poi) {
			this.ansPoi = poi;
			notifyDataSetChanged();
		}

		void showAnswer() {
			this.showAns = true;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Always six cells, so the question array needs at least six entries or getItem and
			// getView go out of bounds.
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
			v.setGravity(Gravity.CENTER);
			v.setTypeface(typeFace); 
			// After reveal every cell is black on a clear background, except the hidden cell,
			// which turns red after a wrong drop inside the grid. Before reveal the hidden cell
			// keeps its text but draws it transparent over prod_bg.
			if (showAns) {
				if (ansPoi == position && isError) {
					v.setTextColor(Color.RED);
				} else {
					v.setTextColor(Color.BLACK);
				}
				v.setBackgroundColor(Color.TRANSPARENT);
			} else {
				if (ansPoi == position) {
					v.setBackgroundResource(R.drawable.prod_bg);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				// The size is applied only in the unrevealed branch; a recycled view keeps it
				// afterwards.
				if (BaseActivity.isLt23Version()) {
					v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}
				v.setTextColor(ansPoi == position ? Color.TRANSPARENT
						: Color.BLACK);
			}
			return v;
		}
	}

	@Override
	protected void showAnswer() {
		adapter.showAnswer();
	}

	/**
	 * The drag runs entirely in onTouch. The listener is registered only as a touch listener, so
	 * onLongClick is not wired up here.
	 */
	private class LongClickListener implements View.OnTouchListener,
			View.OnLongClickListener {

		// lastDown刚按下的事件，用来计算偏移量的
		MotionEvent lastDown;
		// velocityTracker 获得触屏速度的定速器
		VelocityTracker velocityTracker;
		// 是否可以移动
		boolean inLongPress;
		// 移动的view
		private View dragSource;

		private DragView dragView;

		int dragPosition;

		public LongClickListener(int i) {
			dragSource = prod[i];
			dragPosition = i;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// After the reveal, or when the game is not playing, returning false ignores the
			// touch, so no drag starts.
			if (adapter.showAns || !isPlaying()) {
				return false;
			}
			final int action = event.getAction();

			int deltaX, deltaY;
			final float x = event.getX();
			final float y = event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (lastDown != null) { // 回收上一次按下的事件
					lastDown.recycle();
				}
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				velocityTracker.addMovement(event);
				// The passed event may be reused by the framework, so a copy is kept as the move
				// reference and recycled on the next down.
				lastDown = MotionEvent.obtain(event);
				inLongPress = true;
				int dragViewWidth = v.getWidth();
				int dragViewHeight = v.getHeight();
				// The strip is snapshotted into a bitmap for the floating copy, and the strip
				// itself is hidden while the copy follows the finger.
				Bitmap bitmap = Bitmap.createBitmap(dragViewWidth,
						dragViewHeight, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(bitmap);
				v.draw(canvas);
				dragView = new DragView(context(), bitmap, dragViewWidth / 2,
						dragViewHeight, 0, 0, dragViewWidth, dragViewHeight);
				dragView.show(dragSource.getWindowToken(),
						(int) lastDown.getRawX(), (int) lastDown.getRawY());
				dragSource.setVisibility(View.INVISIBLE);
				break;
			case MotionEvent.ACTION_MOVE:

				final int xOffset = (int) (x - lastDown.getX());
				final int yOffset = (int) (y - lastDown.getY());

				// The copy moves only once the finger is more than 1 px from the down point on
				// either axis.
				if (inLongPress
						&& (Math.abs(xOffset) > 1 || Math.abs(yOffset) > 1)) {
					dragView.move((int) event.getRawX(),
							(int) event.getRawY());
				}
				velocityTracker.addMovement(event);
				// A unit of 1000 gives velocities in pixels per second for the fling test on
				// release.
				velocityTracker.computeCurrentVelocity(1000);

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The flag is cleared here, so a later cancel or up without a new down does
				// nothing.
				if (inLongPress) {
					inLongPress = false;
					dragView.remove();
					
					dragSource.setVisibility(View.VISIBLE);
					
					Rect rect = new Rect();
					// Both the grid bounds and the pointer are in screen coordinates, so the
					// containment test is consistent.
					grid.getGlobalVisibleRect(rect);
					if (rect.contains((int) event.getRawX(),
							(int) event.getRawY())) {
						if (dragPosition == prodAnsPos) {
							isError = false;
							adapter.showAnswer();
							dragSource.setVisibility(View.INVISIBLE);
							onSuccess();
						} else {
							isError = true;
							onFail();
						}
					} else {
						// A release outside the grid still counts if the fling exceeds 500 px/s on
						// either axis; for example, xv = -620 is judged. Slower releases just
						// leave the strip back in place with no result.
						float xv = velocityTracker.getXVelocity();
						float yv = velocityTracker.getYVelocity();
						if (Math.abs(xv) > 500 || Math.abs(yv) > 500) {
							if (dragPosition == prodAnsPos) {
								adapter.showAnswer();
								dragSource.setVisibility(View.INVISIBLE); 
								onSuccess();
							} else {
								onFail();
							}
						}
					}
					// A fresh tracker is obtained on the next down.
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			}
			// Consuming every event keeps the move and up events coming to this strip after the
			// down.
			return true;
		}

		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	}
}
