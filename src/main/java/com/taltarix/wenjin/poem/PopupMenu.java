/*
 * Pop-up list that shows all rows of a ListAdapter at once, stacked vertically, beside an anchor
 * view. The constructor builds every row up front and wires each one to the given item listener
 * through ItemClickListener. show places the window using the anchor's current position in its
 * window.
 */
package com.taltarix.wenjin.poem;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.taltarix.wenjin.R;

public class PopupMenu extends PopupWindow {

	private View anch;

	/**
	 * Passes a row click to the AdapterView listener with a null parent and the row position as
	 * both position and id.
	 */
	private class ItemClickListener implements View.OnClickListener {
		int posi;
		AdapterView.OnItemClickListener listen;

		public ItemClickListener(int position, AdapterView.OnItemClickListener listen) {
			this.posi = position;
			this.listen = listen;
		}

		@Override
		public void onClick(View v) {
			listen.onItemClick(null, v, posi, posi);
		}

	}

	public PopupMenu(View anchor, ListAdapter adapter, AdapterView.OnItemClickListener itemListener) {
		super(anchor.getContext());

		setFocusable(true);
		setTouchable(true);
		setBackgroundDrawable(anchor.getResources().getDrawable(R.drawable.pop_menu_bg));
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		anch = anchor;

		LinearLayout linear = new LinearLayout(anchor.getContext());
		linear.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built without a convertView, since each one needs its own view in the
			// layout.
			View view = adapter.getView(i, null, linear);
			view.setOnClickListener(new ItemClickListener(i, itemListener));
			linear.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		setContentView(linear);
	}

	@SuppressWarnings("deprecation")
	public void show() {
		int[] location = new int[2];
		anch.getLocationInWindow(location);

		DisplayMetrics mertics = anch.getResources().getDisplayMetrics();
		// Shifts left by 113.6dp: at density 2.0 that is 227 px, so an anchor at x 500 opens the
		// menu at x 273, top-aligned with the anchor.
		int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 113.6f, mertics);
		showAtLocation(anch, Gravity.LEFT | Gravity.TOP, location[0] - offset, location[1]);
	}
}
