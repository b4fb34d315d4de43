/*
 * Dialog that cannot be cancelled, which lets the user pick a saved ranking name from
 * RankPreference or type a new one, then broadcasts a login or register request. Tapping a row
 * toggles it as the selection. Long-pressing a row shows a delete button that, once confirmed,
 * removes the name from RankPreference and from the list. The listeners and the adapter share two
 * position fields, and each listener clears the other's field when both point at the same row. OK
 * sends the request, and the receiver registered in onStart() handles the reply: it dismisses on
 * success and shows a toast otherwise.
 */
package com.taltarix.wenjin.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarix.wenjin.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 排行榜创建或者选用角色名对话框
 * 
 */
public class CreateNameDialog extends Dialog implements View.OnClickListener {
	private View ok;
	private View cancel;
	private EditText editText;
	private ListView lv;
	/**
	 * 正常情况下为-1，当点击了某一行后，为该行的位置
	 */
	private int lastClickPostion = -1;
	/**
	 * 正常情况下为-1，当长按某一行后，为该行的位置
	 */
	private int lastLongClickPostion = -1;
	private TextView checkState;
	private CreateNameReceiver receiver;
	private TextView tvChooseUser;
	/**
	 * Sent as the request's data, then compared with each reply's "from" extra, so only replies
	 * carrying this Uri's string are acted on.
	 */
	Uri data = Uri.fromParts("intent", "user", "user_login");

	public CreateNameDialog(Context context) {
		super(context, R.style.dialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The back key and touches outside do not close the dialog; only Cancel or a successful
		// reply does.
		setCancelable(false);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_user, null);
		setContentView(view);

		editText = (EditText) findViewById(android.R.id.edit);

		lv = (ListView) findViewById(android.R.id.list);
		ok = findViewById(R.id.ok_btn);
		cancel = findViewById(R.id.cancel_btn);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		checkState = (TextView) findViewById(R.id.check_state);
		tvChooseUser = (TextView) findViewById(R.id.tv_choose_user);
		checkState.setVisibility(View.GONE);

		UserAdapter adapter = new UserAdapter();
		int visible = View.VISIBLE;
		// With no saved names, the list and its heading are hidden and only the text field is
		// left.
		if (adapter.getCount() == 0) {
			visible = View.GONE;
		}
		lv.setVisibility(visible);
		tvChooseUser.setVisibility(visible);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (lastLongClickPostion == position) {
					lastLongClickPostion = -1;
				}
				// Tapping the selected row again clears the selection; tapping another row moves
				// the selection there.
				lastClickPostion = lastClickPostion == position ? -1 : position;
				adapter.notifyDataSetChanged();

			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (lastClickPostion == position) {
					lastClickPostion = -1;
				}
				// Set rather than toggled, so a second long press on the same row keeps its delete
				// button.
				lastLongClickPostion = position;
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	private class UserAdapter extends BaseAdapter {
		/**
		 * Names appear in the order the map's key set iterates.
		 */
		private List<String> userList = new ArrayList<String>();
		private RankPreference rankInstance;

		public UserAdapter() {
			rankInstance = RankPreference.instance(getContext());
			Map<String, ?> map = rankInstance.getAllUser();
			Set<String> keySet = map.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String next = iterator.next();
				userList.add(next);
			}
		}

		@Override
		public int getCount() {
			return userList == null ? 0 : userList.size();
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// Recycled rows keep the previous button state, so visibility and the click listener
			// are set again on every bind.
			if (convertView == null) {
				view = View.inflate(getContext(), R.layout.item_user, null);
			} else {
				view = convertView;
			}
			TextView tvName = (TextView) view.findViewById(R.id.tv_user_name);
			tvName.setText(userList.get(position));
			final Button btn = (Button) view.findViewById(R.id.btn);
			if (lastClickPostion != -1 && lastClickPostion == position) {
				btn.setBackgroundResource(R.drawable.dialog_choose);
				btn.setVisibility(View.VISIBLE);
				// The selection button only marks the row; choosing happens through OK.
				btn.setOnClickListener(null);
			} else {
				btn.setVisibility(View.GONE);
			}
			// Checked after the selection, so the delete button takes over the shared button on
			// its row.
			if (lastLongClickPostion != -1 && lastLongClickPostion == position) {
				btn.setBackgroundResource(R.drawable.dialog_del);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder confirm = new AlertDialog.Builder(getContext());
						confirm.setCancelable(true);
						confirm.setTitle("确认");
						confirm.setMessage("您确定要删除吗？");
						confirm.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// position is the row's index at the time it was bound;
								// notifyDataSetChanged() below rebinds every row with current
								// indexes.
								rankInstance.removeUser(userList.get(position));
								userList.remove(position);
								lastLongClickPostion = -1;
								// A click on the same row clears the long-click marker, so only a
								// selection elsewhere can survive a delete. That selection is kept
								// by position, so a removal above it moves it up one row.
								if (lastClickPostion == position) {
									lastClickPostion = -1;
								} else if (lastClickPostion > position) {
									lastClickPostion--;
								}
								notifyDataSetChanged();
								Toast.makeText(getContext(), "删除成功！", Toast.LENGTH_SHORT).show();
							}
						});
						confirm.setNegativeButton("否", null);
						confirm.show();
					}

				});
			}

			// With neither mark set, the button on every row is hidden and has no listener.
			if (lastClickPostion == -1 && lastLongClickPostion == -1) {
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(null);
			}
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok_btn) {
			boolean isRegiste = true;
			String name;
			// A selected row logs in with that name (isRegiste false); otherwise the typed name is
			// sent to register.
			if (lastClickPostion != -1) {
				name = (String) lv.getAdapter().getItem(lastClickPostion);
				isRegiste = false;
			} else {
				name = editText.getText().toString().trim();
				// A name that is empty after trimming shows an error and sends nothing.
				if (TextUtils.isEmpty(name)) {
					editText.setError("请输入名字！");
					return;
				}
				// The checking indicator stays visible until a reply arrives or the dialog stops.
				checkState.setVisibility(View.VISIBLE);
			}
			// The result comes back on "com.taltarix.wenjin.send.user" and is handled by
			// CreateNameReceiver.
			Intent i = new Intent("com.taltarix.wenjin.receive.user");
			i.setDataAndType(data, "intent/key");
			i.putExtra("name", name);
			i.putExtra("isRegiste", isRegiste);
			getContext().sendBroadcast(i);

		} else {
			// Any other clicked view, which is only Cancel here, dismisses the dialog.
			dismiss();
		}
	}

	/**
	 * 接收发送过来的用户登录或注册结果
	 */
	private class CreateNameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The indicator is hidden for every reply, even ones ignored below because their
			// "from" does not match.
			checkState.setVisibility(View.GONE);
			String msg = intent.getStringExtra("msg");
			String from = intent.getStringExtra("from");
			boolean flag = intent.getBooleanExtra("result", false);
			boolean isRegiste = intent.getBooleanExtra("isRegiste", false);
			if (data.toString().equals(from)) {
				if (flag) {
					dismiss();
				} else {
					if (isRegiste) {
						// A failed registration with no message is taken to mean the name is
						// already used.
						if (TextUtils.isEmpty(msg)) {
							Toast.makeText(getContext(), "用户名重复，请更改后重新注册！", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
						}
					} else {
						// A failed login shows a toast only while the dialog is still on screen.
						if (isShowing()) {
							Toast.makeText(getContext(), "登录失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterReceiver() in onStop(); replies arrive only while the dialog is
		// started, each time it is shown again too.
		receiver = new CreateNameReceiver();
		getContext().registerReceiver(receiver, new IntentFilter("com.taltarix.wenjin.send.user"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The null check makes a second onStop() call skip unregistering, since the field is
		// cleared after the first.
		if (receiver != null) {
			getContext().unregisterReceiver(receiver);
			receiver = null;
		}
		checkState.setVisibility(View.GONE);
	}

}
