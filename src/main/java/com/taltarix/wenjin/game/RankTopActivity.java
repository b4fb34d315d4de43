/*
 * Shows the server leaderboard. onCreate builds a main-thread Handler, then a worker thread
 * fetches the ranking JSON and posts a message: 1 with the parsed rows, 2 when the reply is not a
 * success, 0 on any exception. The handler then installs a RankAdapter or shows a toast. The
 * adapter gives the top three their title and decorated background, numbers the other rows, and
 * colours the current user's row.
 */
package com.taltarix.wenjin.game;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.net.ApacheHttpConnection;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.net.ResponseJSON;
import com.taltarix.wenjin.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankTopActivity extends BaseActivity {
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank_top);
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.ll);
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RankTopActivity.this.finish();

			}
		});
		list = (ListView) this.findViewById(android.R.id.list);
		// A Handler built without a Looper binds to this, the main thread, so handleMessage may
		// touch views. It is set before getRankTop starts the worker that uses it.
		handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Code 0 comes from any exception, including JSON or number parsing, so those also
				// show the network toast.
				if (msg.what == 1) {
					List<HashMap<String, String>> listData = (List<HashMap<String, String>>) msg.obj;
					list.setAdapter(new RankAdapter(listData));

				} else if (msg.what == 0) {
					list.setAdapter(null);
					Toast.makeText(RankTopActivity.this, "无网络,请检查您的网络情况",
							Toast.LENGTH_SHORT).show();

				} else {
					list.setAdapter(null);
					Toast.makeText(RankTopActivity.this, "服务器连接错误,请稍后再试",
							Toast.LENGTH_SHORT).show();

				}
			}
		};
		getRankTop();

		// Sent right after the fetch starts, whatever its outcome.
		sendBroadcast(new Intent("com.up72.wenjin.rank"));
	}

	private Handler handler;

	private void getRankTop() {
		new Thread() {

			@Override
			public void run() {

				String url = Constant.GET_SUPY;

				try {

					// The request runs on this worker thread, so the main thread never waits on
					// the network.
					ResponseJSON json = new ResponseJSON(ApacheHttpConnection.doGet(null, url).getResult());

					if (json.isSuccess()) {
						JSONArray jsonArray = json.getArrayData();
						List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
						JSONObject jsonObject;
						HashMap<String, String> map;
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							String name = jsonObject.getString("name");
							String pid = jsonObject.getString("pid");
							String desc = jsonObject.getString("desc");
							// Score and ranking are parsed and turned back into strings, so "07"
							// is stored as "7"; getView's "1"/"2"/"3" checks depend on this form.
							int score = Integer.parseInt(jsonObject.getString("score"));
							int rank = Integer.parseInt(jsonObject.getString("ranking"));

							map = new HashMap<String, String>();
							map.put("rank", rank + "");
							map.put("pid", pid);
							map.put("name", name);
							map.put("score", score + "");
							map.put("desc", desc);
							listData.add(map);
						}
						Message msg = handler.obtainMessage(1, listData);
						handler.sendMessage(msg);

					} else {

						Message msg = handler.obtainMessage(2, new ArrayList<HashMap<String, String>>());
						handler.sendMessage(msg);

					}
				} catch (Exception e) {
					LogUtil.e(e);
					Message msg = handler.obtainMessage(0, new ArrayList<HashMap<String, String>>());
					handler.sendMessage(msg);
				}
			}
		}.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public void onBackClicked(View v) {
		super.onBackPressed();
	}

	public void onCloseClicked(View v) {

		finish();
	}

	class RankAdapter extends BaseAdapter {


		List<HashMap<String, String>> data;
		/**
		 * The last entry is the background for every row below third.
		 */
		int bg[] = { R.drawable.rank_first, R.drawable.rank_second,
				R.drawable.rank_third, R.drawable.rank_other };
		/**
		 * Index 0 is the decoration for top-three rows; index 1 holds 0, meaning no drawable.
		 */
		private int left[] = new int[] { R.drawable.rank_decorate_left, 0 };
		private int right[] = new int[] { R.drawable.rank_decorate_right, 0 };
		private User user;

		public RankAdapter(List<HashMap<String, String>> data) {
			// The user from getCurrentUser and its name must be non-null, since getView calls getName
			// on every row.
			WenJinApplication wja = (WenJinApplication) getApplication();
			user = wja.getCurrentUser();
			this.data = data;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.rank_top_item, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.rank_name);
			TextView rank = (TextView) convertView
					.findViewById(R.id.rank_order);
			TextView score = (TextView) convertView
					.findViewById(R.id.rank_score);

			HashMap<String, String> hashMap = data.get(position);

			name.setText(hashMap.get("name"));
			// Ranks 1–3 show the server desc with their own background; other rows show, for
			// example, ranking 7 as "第7名".
			int bgResId = bg[bg.length - 1];
			boolean isShow = true;
			String order = hashMap.get("rank");
			if ("1".equals(order)) {
				bgResId = bg[0];
				order = hashMap.get("desc");
				isShow = false;
			} else if ("2".equals(order)) {
				bgResId = bg[1];
				order = hashMap.get("desc");
				isShow = false;
			} else if ("3".equals(order)) {
				bgResId = bg[2];
				order = hashMap.get("desc");
				isShow = false;
			} else
				order = "第" + order + "名";
			rank.setText(order);
			score.setText(hashMap.get("score"));
			convertView.setBackgroundResource(bgResId);
			rank.setCompoundDrawablesWithIntrinsicBounds(left[isShow ? 1 : 0],
					0, right[isShow ? 1 : 0], 0);

			// Green applies only when the shown text is "状元", which can happen only on a top-three
			// row; the user's other rows are red. Each branch sets all three colours, so recycled
			// rows keep no stale colour.
			if (user.getName().equals(hashMap.get("name"))) {
				if ("状元".equals(order)) {
					name.setTextColor(Color.GREEN);
					score.setTextColor(Color.GREEN);
					rank.setTextColor(Color.GREEN);

				} else {
					name.setTextColor(Color.RED);
					score.setTextColor(Color.RED);
					rank.setTextColor(Color.RED);
				}
			} else {
				name.setTextColor(Color.BLACK);
				score.setTextColor(Color.BLACK);
				rank.setTextColor(Color.BLACK);
			}

			return convertView;
		}

	}
}
