/*
 * Draws eight lines of verse as vertical columns, four along the top edge and four along the
 * bottom, and lets the player drag lines from a top column to a bottom column. onLayout derives
 * the column width, the text height and eight anchor points from padding and font metrics. Line
 * objects read those anchors, so setLines and touches only work after a layout with text set. On
 * press, onTouchEvent picks or restarts a Line; it stretches the line while the finger moves. On
 * release it keeps the line only if it joins one top and one bottom anchor not used by another
 * line, and reports kept lines to the listener through a posted Runnable.
 */
package com.taltarix.wenjin.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.TextView;

public class LianLianTextView extends TextView {
	private String[] poemText;// 八句诗，0-3在上，4-7在下
	/**
	 * Keys 0-3 are the points under the top columns and 4-7 the points above the bottom columns;
	 * onLayout fills them in.
	 */
	private SparseArray<PointF> coordinate;// 八个点的坐标。
	// 画图相关区域
	private int itemWidth;// 每列宽度
	private int itemHeight;// 一句诗的高度
	private Rect drawArea;// 画诗的区域
	private Rect fontSize;// 每一个字的尺寸
	private Rect lineArea;// 画连接线的区域。
	// 线的手指滑动
	private Line[] lines = new Line[4];// 4条线
	/**
	 * Index into lines of the line being dragged, or -1 after release; MOVE and UP ignore events
	 * while it is -1.
	 */
	private int lastLinePosition;// 获得最后操作的线的位置
	private PerformConnect performConnect;
	// 完成连接事件
	public void setOnLineConnectedListener(
			OnLineConnectedListener lineConnectListener) {
		this.lineConnectListener = lineConnectListener;
	}

	private OnLineConnectedListener lineConnectListener;

	protected void performLineConnected(Line line) {
		if (lineConnectListener != null) {
			lineConnectListener.onLineConnected(line);
		}
	}

	protected void performLineDisconnected(Line line) {
		if (lineConnectListener != null) {
			lineConnectListener.onLineConnectedReset(line);
		}
	}
	public LianLianTextView(Context context) {
		this(context, null);
	}

	public LianLianTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		creatRect();
	}

	private void creatRect() {
		drawArea = new Rect();
		fontSize = new Rect();
		lineArea = new Rect();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new Line();
		}
		coordinate = new SparseArray<PointF>(8);
		for (int i = 0; i < 8; i++) {
			coordinate.put(i, new PointF());
		}
	}

	/**
	 * 设置显示的诗句
	 * 
	 * @param text
	 *            需要显示的诗,长度为8，0-3为上面的字，4-7为下面的字
	 */
	public void setPoemText(String[] text) {
		this.poemText = text;
		requestLayout();
	}

	/**
	 * 设置显示的线
	 * 
	 * @param line
	 *            线的位置关系,长度为8，0-3为上面的字，4-7为下面的字；
	 *            上面第i个与满足line[j]==line[i]+4的下面第j个相连
	 */
	public void setLines(int[] line) {
		// Example: for line = {2,0,1,3,6,4,5,7}, top 0 holds 2, so it ends at the bottom index
		// holding 6, which is 4. A top item with no match keeps a started line with end -1, and
		// that line still counts as non-empty.
		for (int i = 0; i < 4; i++) {
			this.lines[i].start(i);// 计算坐标
			for (int j = 4; j < 8; j++) {
				if (line[j] == line[i] + 4) {
					this.lines[i].lineEnd(j);
					break;
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		drawArea.left = getPaddingLeft();
		drawArea.top = getPaddingTop();
		drawArea.right = getWidth() - getPaddingRight();
		drawArea.bottom = getHeight() - getPaddingBottom();
		computeFontSize();
		itemWidth = (drawArea.width()) / 4;
		if (poemText == null || poemText.length <= 0) {
			return;
		}
		FontMetrics met = getPaint().getFontMetrics();
		// Height of one vertical column: the character count of the first line times the line
		// spacing; the anchors assume all eight lines have this length.
		itemHeight = (int) (poemText[0].length() * (met.descent - met.ascent));

		// 计算线的区域范围
		lineArea.top = itemHeight + getPaddingTop();
		lineArea.right = getWidth();
		lineArea.bottom = getHeight() - itemHeight - getPaddingBottom();

		// 计算连线的坐标点
		for (int i = 0; i < 8; i++) {
			// Anchors sit at each column's horizontal centre, at the inner edge of the text.
			// Example: left 0 and width 400 give itemWidth 100 and x = 250 for index 2 or 6.
			float x = (drawArea.left) + itemWidth * (i % 4) + itemWidth / 2;
			float y = (i < 4) ? drawArea.top + itemHeight : drawArea.bottom
					- itemHeight;
			coordinate.get(i).set(x, y);
		}
	}

	private void computeFontSize() {
		// The bounds of one glyph stand in for the width of every character when columns are
		// centred.
		getPaint().getTextBounds("数", 0, 1, fontSize);
	}

	// 每个文字平均分布在四个区域，测量自身字的大小，让字体水平居中
	// 字的垂直分布居中在每个文本区域，文字的行距平均分布；
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (poemText == null || poemText.length == 0) {
			return;
		}
		int aW = drawArea.width() / 4;

		float startX = (aW - fontSize.width()) / 2;
		FontMetrics font = getPaint().getFontMetrics();
		float startY = (drawArea.top)
				- (getPaint().getFontMetrics().top);
		for (int i = 0; i < poemText.length; i++) {
			// 上下两组诗的起始y值不一样；
			float drawY = (i < 4) ? (drawArea.top - font.ascent)
					: (drawArea.bottom
							- poemText[i].length() * (font.descent - font.ascent) - font.ascent);
			float drawX = (i % 4)* aW + (aW - fontSize.width()) / 2 + drawArea.left;
			drawTextVertical(canvas,drawX , drawY, poemText[i]);
		}
		// 所有连线
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].isEmpty()) {
				canvas.drawPath(lines[i].path, getPaint());
			}
		}
	}

	private void drawTextVertical(Canvas canvas, float x, float y, String text) {
		Paint paint = getPaint();
		// This sets the shared view paint to black, so the paths drawn after the text are black
		// too.
		paint.setColor(Color.BLACK);
		FontMetrics metric = paint.getFontMetrics();
		float[] points = new float[text.length() * 2];
		for (int i = 0; i < text.length(); i++) {
			points[i * 2] = x;
			points[i * 2 + 1] = y;
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
			y += (metric.descent - metric.ascent);
		}
	}

	/**
	 * Static, so setting it stops touch handling in every instance at once.
	 */
	public static boolean isOver = false;

	// 覆写触控事件，实现线的拖动；
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 如果游戏结束了，就不再响应触控事件
		if (isOver) {
			return true;
		}
		if (poemText == null || poemText.length == 0) {
			return super.onTouchEvent(event);
		}

		int action = event.getAction();
		float curX = event.getX();
		float curY = event.getY();
		int point = getTouchPoint(curX, curY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Presses between the two text groups are declined, so the rest of that gesture is
				// not delivered here.
				if (lineArea.contains((int) curX, (int) curY)) {
					return false;
				}
				lastLinePosition = getTouchedLine(point);
				if (!(lines[lastLinePosition].isEmpty())) {
					performLineDisconnected(lines[lastLinePosition]);
				}
				lines[lastLinePosition].start(point);
				break;
			case MotionEvent.ACTION_MOVE:
				if (lastLinePosition != -1) {
					lines[lastLinePosition].lineTo(curX, curY);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (lastLinePosition != -1) {
					// lineEnd clears the line unless it joins a top and a bottom anchor; the loop
					// below also clears it if either end is shared with another line.
					lines[lastLinePosition].lineEnd(point);
					boolean isInvalidate = false;
					// 如果有一条线的点与已有另一条线的点有相同，无效；
					for (int i = 0; i < lines.length; i++) {
						if (i == lastLinePosition || lines[i].isEmpty()) {
							continue;
						}
						if (lines[i]
								.isSameStartOrEnd(lines[lastLinePosition])) {
							isInvalidate = true;
							break;
						}
					}
					if (isInvalidate) {
						lines[lastLinePosition].empty();
					}
					// 触发线连接成功事件。
					if (lastLinePosition != -1) {
						if (performConnect == null)
							performConnect = new PerformConnect();
						performConnect.setLine(lines[lastLinePosition]);
						// Posting delays the callback until after this event; run reports the line
						// only if it survived the checks above.
						this.post(performConnect);
					}
				}
				lastLinePosition = -1;
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * 给定一个坐标，返回它在coordinate中对应的Position；
	 */
	private int getTouchPoint(float x, float y) {
		x = Math.max(drawArea.left, Math.min(x, drawArea.right));
		// The row comes from the midpoint of the line area and the column from itemWidth, capped
		// at 3. Example: with itemWidth 100 and left 0, x 250 below the midpoint gives 4 + 2 = 6.
		int i = (y < lineArea.centerY()) ? 0 : 1;
		i = i * 4 + Math.min(3, (int) ((x - (drawArea.left)) / itemWidth));
		return i;
	}

	// 任务：判断是否有已有线包含此点。
	private int getTouchedLine(int point) {
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains(point)) {
				return i;
			}
		}
		// 若无，则找一条未绘制的线。
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isEmpty()) {
				return i;
			}
		}
		return 0;
	}

	private class PerformConnect implements Runnable {
		private Line line;

		public void setLine(Line connect) {
			this.line = connect;
		}

		@Override
		public void run() {
			if (line != null && !line.isEmpty()) {
				performLineConnected(line);
			}
		}
	}

	// 线条连接状态的监听
	public interface OnLineConnectedListener {
		public void onLineConnected(Line line);// 线条被连接，

		public void onLineConnectedReset(Line line);// 线条之前被连接，后不被连接。
	}

	public class Line {
		private float startX;
		private float startY;
		private Path path = new Path();
		private int end = -1;
		private int start = -1;

		private Line() {
		}

		private void start(int point) {
			PointF p = coordinate.get(point);
			start = point;
			end = -1;
			startX = p.x;
			startY = p.y;
		}

		/**
		 * Builds a 6-pixel-wide bar, as long as the distance to the finger, pointing straight down
		 * from the start. It then rotates the bar about the start with sin -dx/dz and cos dy/dz,
		 * which puts the bar's far end at (x, y).
		 */
		private void lineTo(float x, float y) {
			float dx = x - startX;
			float dy = y - startY;
			float dz = (float) Math.sqrt(dx * dx + dy * dy);
			path.reset();
			path.moveTo(startX - 3, startY);
			path.lineTo(startX + 3, startY);
			path.rLineTo(0, dz);
			path.rLineTo(-6, 0);
			path.close();
			Matrix mat = new Matrix();
			mat.reset();
			mat.setSinCos(-dx / dz, dy / dz, startX, startY);
			path.transform(mat);
		}

		private void lineEnd(int point) {
			PointF p = coordinate.get(point);
			end = point;
			// Bit 2 marks the bottom group: the OR has it unless both ends are top, and the AND
			// lacks it unless both ends are bottom. Example: start 1 and end 6 give 7 and 0, so
			// the line is kept; 5 and 6 give AND 4, cleared; end -1 makes the OR -1, cleared.
			if (((end | start) > 3) && ((end & start) < 4)) {
				lineTo(p.x, p.y);
			} else {
				empty();
			}
		}

		private void empty() {
			end = -1;
			start = -1;
			path.reset();
		}

		/**
		 * Both fields equal -1 only after construction or empty; a started line has end -1 but
		 * start set, so it is not empty.
		 */
		private boolean isEmpty() {
			return start == end;
		}

		private boolean isSameStartOrEnd(Line line) {
			return contains(line.start) || contains(line.end);
		}

		private boolean contains(int point) {
			return start == point || end == point;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
	}
}
