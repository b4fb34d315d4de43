/*
 * Tests the poem list screen built on the horizontal list view, using the copied database with
 * today's poem set to id 10. Setup launches the list and waits for its adapter. The tests read
 * item ids and child edges, switch labels through the popup, search by name, drag with synthetic
 * touch events and follow the buttons out. ids and drag are shared with the favourite test.
 */
package com.taltarix.wenjin.poem;

import static com.taltarix.wenjin.poem.PoemDetailActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.game.GameHallActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class PoemListActivityTest extends WenjinTestCase {

	private PoemListActivity list;
	private HorizontalListView view;

	@Before
	public void poems() throws Exception {
		copyDatabase();
		// A RECOMMEND_SERVER of 10 makes poem 10 today's pick, so it heads every list.
		app.getSharedPreferences("service", 0).edit().putLong("RECOMMEND_SERVER", 10).commit();
		list = launch(PoemListActivity.class);
		view = (HorizontalListView) list.findViewById(R.id.list);
		waitFor(() -> view.getAdapter() != null);
	}

	/** The poem ids in list order, today's (a row with the marker image beside the name) starred. */
	static String ids(HorizontalListView view) {
		ListAdapter a = view.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			// A LinearLayout row marks today's entry and gets a star, and the trim drops the
			// trailing space.
			sb.append(a.getItemId(i)).append(a.getView(i, null, view) instanceof LinearLayout ? "* " : " ");
		}
		return sb.toString().trim();
	}

	/** A slow finger (no fling) from the middle of the child, dx to the right; 0 is a tap. */
	static void drag(ViewGroup view, int child, float dx) {
		View c = view.getChildAt(child);
		// The touch starts at the child's horizontal centre and the list's vertical middle.
		float x = c.getLeft() + c.getWidth() / 2, y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves one second apart keep the speed low, so the list scrolls without flinging.
		// With a dx of 0 the finger never leaves the down point, so the gesture counts as a tap.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 1000, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 11000, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsTheChosenLabelWithTodayFirstAndSearchesByName() throws Exception {
		assertTrue(ids(view).startsWith("10* 1 2 3 4 "));
		// every name shows whole, today's beside its marker
		waitFor(() -> view.getChildCount() > 1);
		ViewGroup today = (ViewGroup) view.getChildAt(0);
		assertFits((TextView) today.getChildAt(0));
		assertTrue(today.getChildAt(1).getWidth() > 0);
		assertFits((TextView) view.getChildAt(1));
		// The default label holds 20 poems, today's included.
		assertEquals(20, view.getAdapter().getCount());
		// names are set in the app's own font (assets/hwxk.ttf)
		assertNotSame(Typeface.DEFAULT, ((TextView) view.getAdapter().getView(1, null, view)).getTypeface());
		list.findViewById(R.id.label_btn).performClick();
		// The label chooser is a popup window; its second entry selects a label holding poems 1, 2
		// and 15, with today's poem still first.
		ViewGroup labels = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		labels.getChildAt(1).performClick();
		waitFor(() -> view.getAdapter().getCount() == 4);
		assertEquals("10* 1 2 15", ids(view));
		// The label name is shown vertically, one character per line, and the background changes
		// to that label's image.
		assertEquals("咏\n怀\n诗\n", ((TextView) list.findViewById(R.id.label_btn)).getText().toString());
		ImageView bg = (ImageView) list.findViewById(R.id.book_bg);
		assertEquals(R.drawable.bg_yonghuaishi, shadowOf(bg.getDrawable()).getCreatedFromResId());
		((EditText) list.findViewById(R.id.search_text)).setText("春");
		click(list, "搜索");
		waitFor(() -> view.getAdapter().getCount() == 1);
		waitFor(() -> view.getChildCount() == 1);
		// Tapping the only result opens its detail with its id and list type 1, and shows no
		// toast.
		drag(view, 0, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(15, detail.getLongExtra("id", 0));
		assertEquals(1, detail.getIntExtra("type", 0));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** The first shown position and each child's left edge, after a relayout if asked. */
	private static String edges(HorizontalListView view, boolean relayout) throws Exception {
		// The relayout is requested and waited for, so that the edges can be compared with those
		// read before it.
		if (relayout) {
			view.requestLayout();
			waitFor(() -> !view.isLayoutRequested());
		}
		StringBuilder sb = new StringBuilder().append(view.getFirstVisiblePosition());
		for (int i = 0; i < view.getChildCount(); i++) {
			sb.append(' ').append(view.getChildAt(i).getLeft());
		}
		return sb.toString();
	}

	@Test
	public void aFastDragAtEitherEndAndARelayoutKeepTheNamesInPlace() throws Exception {
		waitFor(() -> view.getChildCount() > 1);
		String first = edges(view, false);
		// Dragging 5000 pixels past the start leaves the first position and every left edge as
		// they were.
		drag(view, 0, -5000);
		assertEquals(first, edges(view, false));
		drag(view, 0, 300);
		// After a 300 pixel drag, a relayout must not move any child.
		assertEquals(edges(view, false), edges(view, true));
		((EditText) list.findViewById(R.id.search_text)).setText("春晓");
		click(list, "搜索");
		waitFor(() -> view.getAdapter().getCount() == 1 && view.getChildCount() == 1);
		String one = edges(view, false);
		// With a single result, a drag and a relayout leave it where it was.
		drag(view, 0, 1000);
		assertEquals(one, edges(view, true));
	}

	@Test
	public void theEndsOfTheListToastAndTheButtonsLeave() throws Exception {
		waitFor(() -> view.getChildCount() > 0);
		// Dragging past the start toasts 第一页; ten 250 pixel drags the other way reach the end and
		// toast 最后一页.
		drag(view, 0, -100);
		assertEquals("第一页", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 10; i++) {
			drag(view, 0, 250);
		}
		assertEquals("最后一页", ShadowToast.getTextOfLatestToast());
		// The game button starts the hall with FLAG_ACTIVITY_CLEAR_TOP, and the home button starts
		// the main screen and finishes the list.
		click(list, "游戏");
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(GameHallActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		click(list, "首页");
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}
}
