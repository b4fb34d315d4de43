/*
 * Shows the user's favourite poems in a HorizontalListView and opens PoemDetailActivity for a
 * tapped row. PoemListTask runs SQLHelper.searchFavourite with the search field's text on a worker
 * thread, on every resume and on each search click. The first result builds a PoemAdapter; later
 * results swap their cursor in and close the old one. onStop detaches and closes the adapter, so
 * the next resume rebuilds it from a fresh query.
 */
package com.taltarix.wenjin.poem;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.GameHallActivity;

public class FavouriteActivity extends BaseActivity {

	private PoemAdapter adapter;
	private HorizontalListView list;
	private EditText searchTxt;
	private PoemListTask searchTask;
	private View searching;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite);
		
		list = (HorizontalListView) findViewById(R.id.list);
		searchTxt = (EditText) findViewById(R.id.search_text);
		searching = findViewById(R.id.searching);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id handed to onItemClick comes from PoemAdapter.getItemId, so it is the
				// row's "_id" column.
				Intent i = new Intent(getBaseContext(), PoemDetailActivity.class);
				i.putExtra("id", id);
				i.putExtra("fromFav", true);
				startActivity(i);
			}
		});
	}
	public void onHomeClicked(View v){
		finish();
	}
	public void onGameClicked(View v){
		Intent i = new Intent(this, GameHallActivity.class);     
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing GameHallActivity in the task is brought
		// forward and the activities above it are finished.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	public void onSearchClicked(View v){
		startSearch();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Because onStop drops the adapter, this query is what rebuilds the list after the
		// activity becomes visible again.
		startSearch();
	} 
	@Override
	protected void onStop() {
		super.onStop();
		// Detaching first unregisters the list's data observer. Nulling the adapter makes the next
		// onPostExecute build a new PoemAdapter rather than swap into a closed cursor.
		list.setAdapter(null);
		if(adapter != null){
			adapter.cursor.close();
			adapter = null;
		}
	}
	
	private void startSearch(){
		// cancel(false) lets a running query finish, but AsyncTask then skips onPostExecute, so
		// only the newest search reaches the adapter; onCancelled closes the cancelled one's cursor.
		if(searchTask != null){
			searchTask.cancel(false);
		}
		searchTask = new PoemListTask(searchTxt.getText().toString());
		// The Integer argument is never read by doInBackground.
		searchTask.execute(1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter != null && adapter.cursor != null){
			adapter.cursor.close();
		}
	}

	private class PoemAdapter extends BaseAdapter{
		/**
		 * Column indexes are looked up once from the first cursor and reused for every cursor
		 * swapped in later.
		 */
		public PoemAdapter(Cursor cur) {
			cursor = cur;
			namePosition = cur.getColumnIndex("name");
			idPosition = cur.getColumnIndex("_id");
		}
		/**
		 * Returns the previous cursor so the caller can close it. notifyDataSetChanged reaches
		 * HorizontalListView's observer, which resets scrolling to the first item.
		 */
		private Cursor swapCursor(Cursor cur){
			Cursor c = cursor;
			cursor = cur;
			notifyDataSetChanged();
			return c;
		}
		Cursor cursor;
		int namePosition, idPosition;
		/**
		 * The value from getNativeRecomend is read once per adapter and compared with each row's
		 * "_id" in getView.
		 */
		long today      = SQLHelper.getInstance(getBaseContext()).getNativeRecomend();
		@Override
		public int getCount() {
			return cursor == null ? 0: cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns only whether the move succeeded, not the row's data.
			return cursor.moveToPosition(position);
		}

		@Override
		public long getItemId(int position) {
			cursor.moveToPosition(position);
			return cursor.getLong(idPosition);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			cursor.moveToPosition(position);	
			TextView text;
			// Only a plain TextView is reused; a highlighted row was returned as a LinearLayout,
			// so a fresh TextView is inflated instead.
			if(convertView == null){
				text = (TextView) getLayoutInflater().inflate(R.layout.item_poem_name, parent, false);
			}else if(convertView instanceof TextView){
				text = (TextView) convertView;
			}else{
				text = (TextView) getLayoutInflater().inflate(R.layout.item_poem_name, parent, false);
			}
			text.setTypeface(getTypeface());
			text.setText(cursor.getString(namePosition));
			
			
			// getItemId moves to the same position again, so the cursor stays on this row. The
			// matching row is wrapped with an image placed after its text.
			if(today == getItemId(position)){
				LinearLayout layout = new LinearLayout(getBaseContext());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(text);
				ImageView img = new ImageView(getBaseContext());
				img.setImageResource(R.drawable.list_selector);
				layout.addView(img);
				return layout;
			}else
				return text;
		}
	}
	private class PoemListTask extends AsyncTask<Integer, Integer, Cursor>{
		
		private String search;
		public PoemListTask(String keyword){
			search = keyword;
		}
		@Override
		protected void onPreExecute() {
			searching.setVisibility(View.VISIBLE);
		}
		@Override
		protected Cursor doInBackground(Integer... params) {
			// The keyword was captured when the task was built, so edits made while the query runs
			// do not affect it.
			return SQLHelper.getInstance(getBaseContext()).searchFavourite(search);
		}
		@Override
		protected void onPostExecute(Cursor result) {
			searching.setVisibility(View.GONE);
			if(adapter == null){
				adapter = new PoemAdapter(result);
				list.setAdapter(adapter);
			}else{
				// The swapped-out cursor is closed here, after the adapter has stopped using it.
				adapter.swapCursor(result).close();	
			}
		}
		@Override
		protected void onCancelled(Cursor result) {
			if(result != null) result.close();
		}
	}
}
