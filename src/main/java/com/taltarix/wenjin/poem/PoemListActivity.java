/*
 * Shows a horizontally scrolling list of poem titles, filtered by a search text and a category
 * label, and opens a poem's detail screen on tap. onCreate, the search button and a label pick all
 * go through startSearch, which cancels the running PoemListTask and starts a new one with the
 * current text and labelId. The task queries the database off the main thread, moves the poem
 * whose id equals today to the front, and hands the list to PoemAdapter. PoemAdapter draws the
 * titles vertically and marks today's row with an extra image, so the task and the adapter share
 * the field today.
 */
package com.taltarix.wenjin.poem;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.GameHallActivity;

import java.util.ArrayList;

public class PoemListActivity extends BaseActivity {

	/**
	 * Cleared when a poem is opened and set back on the next rightward page request, so that
	 * request after opening a poem shows no first-page toast.
	 */
	private boolean isFirst = true;

	private HorizontalListView list;

	private PoemAdapter adapter;

	private EditText searchTxt;

	private TextView labelSelector;

	private ImageView bookImg;

	private PoemListTask searchTask;

	private PopupMenu popMenu;

	private View searching;

	/**
	 * Background for each label, indexed by the position picked in the label menu; six entries.
	 */
	private int[] bgimg = new int[] { R.drawable.bg_hill, R.drawable.bg_yonghuaishi, R.drawable.bg_biansaishi, R.drawable.bg_yongwushi, R.drawable.bg_yongshishi, R.drawable.bg_shanshuitianyuan };

	/**
	 * Id of the recommended poem; the adapter marks the row with this id and the task sorts it
	 * first.
	 */
	private long today;

	/**
	 * Category number passed to searchPoem; set from the label menu position, 0 until a label is
	 * picked.
	 */
	private int labelId;

	/**
	 * Passed to the detail screen; equal to labelId after every label pick.
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_poem_list);
		// Starting value for today; a search may replace it.
		today = SQLHelper.getInstance(getBaseContext()).getNativeRecomend();
		bookImg = (ImageView) findViewById(R.id.book_bg);
		list = (HorizontalListView) findViewById(R.id.list);
		labelSelector = (TextView) findViewById(R.id.label_btn);
		searchTxt = (EditText) findViewById(R.id.search_text);
		searching = findViewById(R.id.searching);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isFirst = false;
				Intent i = new Intent(getBaseContext(), PoemDetailActivity.class);
				// id comes from getItemId, which is the poem's _id column.
				i.putExtra("id", id);
				i.putExtra("type", type);
				startActivity(i);

			}
		});

		list.setOnNextPageRequestedListener(new HorizontalListView.onNextPageRequestedListener() {

			@Override
			public void onNextPageRequested(boolean toLeft) {
				// A rightward request shows the toast unless isFirst was cleared by opening a
				// poem.
				if (!toLeft) {
					if (isFirst) {
						Toast.makeText(PoemListActivity.this, "第一页", Toast.LENGTH_SHORT).show();
					}
					isFirst = true;
				} else {
					Toast.makeText(PoemListActivity.this, "最后一页", Toast.LENGTH_SHORT).show();
				}
			}
		});

		startSearch();

	}

	// one character per line, for vertical display
	private String getSingleLineText(String in) {
		// Example: "ab" gives "a\nb\n", with a trailing newline.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < in.length(); i++) {
			sb.append(in.charAt(i) + "\n");
		}
		return sb.toString();
	}

	public void onHomeClicked(View v) {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	public void onGameClicked(View v) {
		Intent i = new Intent(this, GameHallActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onSearchClicked(View v) {
		startSearch();
	}

	public void onLabelClicked(View v) {
		showPopMenu();
	}

	private void startSearch() {
		if (searchTask != null) {
			// cancel(false) lets a running query finish but keeps its onPostExecute from running,
			// so a stale result does not replace a newer one.
			searchTask.cancel(false);
		}
		searchTask = new PoemListTask(searchTxt.getText().toString());
		searchTask.execute(labelId);
	}

	private void showPopMenu() {
		// Built once, so the label list is read from the database only on the first open.
		if (popMenu == null) {
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_label, SQLHelper.getInstance(this).getLabelList());
			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					labelSelector.setText(getSingleLineText(adapter.getItem(position).toString()));
					// type and labelId both take the row position, so the label order sets both
					// the category number and the background index.
					type = position;
					// labelId是数据库中分类的编号
					labelId = position;
					popMenu.dismiss();
					bookImg.setImageResource(bgimg[position]);
					startSearch();
				}
			};
			popMenu = new PopupMenu(labelSelector, adapter, itemListener);
		}
		popMenu.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class PoemAdapter extends BaseAdapter {

		/**
		 * Replaced as a whole by swapData after each search.
		 */
		ArrayList<PoemItem> data;

		public PoemAdapter(ArrayList<PoemItem> data) {
			this.data = data;
		}

		private void swapData(ArrayList<PoemItem> data) {
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoemItem item = data.get(position);
			TextView text;
			// Only a TextView is reused; today's row is returned wrapped in a LinearLayout, and
			// such a recycled view fails this check, so a fresh TextView is inflated.
			if (convertView == null) {
				text = (TextView) getLayoutInflater().inflate(R.layout.item_poem_name, parent, false);
			} else {
				if (!(convertView instanceof TextView)) {
					text = (TextView) getLayoutInflater().inflate(R.layout.item_poem_name, parent, false);
				} else {
					text = (TextView) convertView;
				}
			}
			String name = item.name;
			// brackets as vertical presentation forms
			name = name.replaceAll("（", "︵").replaceAll("）", "︶").replaceAll("\\(", "︵").replaceAll("\\)", "︶");
			text.setTypeface(getTypeface());
			text.setText(name);
			View view = text;
			long id = getItemId(position);

			// Today's poem gets a horizontal wrapper with the selector image beside the title.
			if (PoemListActivity.this.today == id) {
				LinearLayout l = new LinearLayout(getBaseContext());
				view = l;
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.addView(text);
				ImageView img = new ImageView(getBaseContext());
				img.setImageResource(R.drawable.list_selector);
				l.addView(img);
			}

			return view;
		}

	}

	private class PoemItem {
		long id;
		String name;

		public PoemItem(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private class PoemListTask extends AsyncTask<Integer, Integer, ArrayList<PoemItem>> {

		/**
		 * Text captured when the task is created, so edits made during the query do not affect
		 * this run.
		 */
		private String search;

		public PoemListTask(String string) {
			search = string;
		}

		@Override
		protected void onPreExecute() {
			searching.setVisibility(View.VISIBLE);
		};

		@Override
		protected ArrayList<PoemItem> doInBackground(Integer... params) {
			ArrayList<PoemItem> data = new ArrayList<PoemItem>();
			Cursor cursor = SQLHelper.getInstance(getBaseContext()).searchPoem(params[0], search);

			// A server value other than -1 overrides today before the rows are ordered.
			long recommendServerId = getRecommendServerId();
			if (recommendServerId != -1) {
				today = recommendServerId;
			}

			// Example: ids 3, 7, 9 with today 7 give the order 7, 3, 9; other rows keep cursor
			// order.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				if (id == today) {
					data.add(0, new PoemItem(id, name));
				} else {
					data.add(new PoemItem(id, name));
				}
			}
			cursor.close();
			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<PoemItem> result) {
			searching.setVisibility(View.GONE);
			// The first result creates and attaches the adapter; later results are swapped in.
			if (adapter == null) {
				adapter = new PoemAdapter(result);
				list.setAdapter(adapter);
			} else {
				adapter.swapData(result);
			}

		};

	}

}
