/*
 * Shows the installed version name and asks a server whether a newer version exists, with every
 * label drawn one character per line by getOrderString. onCreate fills the views and then calls
 * checkUpdate, which starts a CheckUpdateTask. Its background step fetches and parses the update
 * response and stores the remote version in the shared version field. onPostExecute then runs on
 * the UI thread and either shows a clickable newer version or a status text. The updateTask,
 * version and isNew fields are shared between the activity and the task.
 */
package com.taltarix.wenjin.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.net.ApacheHttpConnection;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.net.ResponseJSON;

public class VersionActivity extends BaseActivity {

	private TextView versionThis;
	private TextView versionNew;
	private TextView versionTitle;

	/**
	 * Non-null while a check is running; onPostExecute sets it back to null, so checkUpdate starts
	 * at most one task at a time.
	 */
	private CheckUpdateTask updateTask;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_version);
		versionThis = (TextView)findViewById(R.id.version_this);
		versionNew = (TextView)findViewById(R.id.version_new);
		versionTitle = (TextView)findViewById(R.id.version_title);
		
		versionTitle.setTypeface(getTypeface());
		versionThis.setTypeface(getTypeface());
		versionNew.setTypeface(getTypeface());

        versionTitle.setText(getOrderString("版本更新："));
        versionThis.setText(getOrderString("当前版本 " +getVersionName()));
        checkUpdate();
	}

	/**
	 * Holds the remote version written by doInBackground and read by onPostExecute, not the
	 * installed version, which getVersionName keeps in a local variable.
	 */
	private String version;
	
	
	private String getVersionName(){
		PackageManager packageManager = getPackageManager();
		// Fallback returned when the package lookup throws NameNotFoundException.
		String version = "1.0";
//		 getPackageName() - 获得包名
//		 0 - 由于你的程序中给出PackageInfo.versionCode到PackageInfo.versionName,这里直接写0也可以
//		 返回一个packageInfo对象,通过它，可以获得应用程序的全部信息.
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private void checkUpdate() {
		// A second call during a running check only resets the label text and does not start
		// another request.
		if (updateTask == null) {
			updateTask = new CheckUpdateTask();
			updateTask.execute("");
			versionNew.setTextColor(Color.BLACK);
			versionNew.setText(getOrderString("正在检查更新..."));
		}else{
			versionNew.setText(getOrderString("正在检查更新..."));
		}

	}

     /**
      * Appends a newline after every character so the text stacks vertically, for example "AB"
      * becomes "A\nB\n", trailing newline included; an empty string gives an empty result.
      */
     public String getOrderString(String str) {
		StringBuilder o = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char chr = str.charAt(i);
			o.append(chr).append("\n");
		}
		return o.toString();
	}

	/**
	 * Set when a newer version is found and cleared after the first click, so the download link
	 * opens only once per check.
	 */
	private boolean isNew = false;

	private class CheckUpdateTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				
				String s = ApacheHttpConnection
						.doGet(null, Constant.UPDATE).getResult().trim();
				StringBuffer sb = new StringBuffer(s);
				// Deletes the last comma in the body wherever it appears, for example "{"a":1,}"
				// becomes "{"a":1}", before JSON parsing.
				int index = sb.lastIndexOf(",");
				if(index!=-1){
					sb.deleteCharAt(index);		
				}
				
				ResponseJSON response = new ResponseJSON(sb.toString());
				// The task returns three kinds of result that onPostExecute tells apart: a URL on
				// success, "" when the state is not success, and null when any exception is
				// thrown.
				if(response.isSuccess()){
					version = response.getData().getString("version");
					// The download link is the host prefix joined to the relative updateUrl from
					// the response data.
					String url = Constant.HOST + response.getData().getString("updateUrl");
					return url;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "";
		}

		@Override
		protected void onPostExecute(final String result) {
			updateTask = null;
			Log.i("xx", String.valueOf(result));
			// Only a non-empty URL counts as an update; both null and "" fall through to the else
			// branch.
			if (!TextUtils.isEmpty(result)) {
				isNew = true;
				versionNew.setText(getOrderString("最新版本 " + version));
				versionNew.setTextColor(Color.BLUE);
				versionNew.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isNew) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(result));
							startActivity(intent);
							isNew = false;
						}
					}
				});
			} else {
				// A null result means the request or parsing failed, while "" means the server
				// answered without success.
				versionNew.setText(getOrderString(result == null ? "检查更新失败" : "暂无最新版本"));
			}

		}
	}
}
