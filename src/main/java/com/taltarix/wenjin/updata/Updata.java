/*
 * Downloads initial data from the server and stores it in local SQLite tables. startUpdata starts
 * two async tasks without waiting on either. LabelTask fetches all categories in one request into
 * the label table. PoemTask pages through poems 250 at a time, writing each page in its own
 * transaction to poem_info, poem_label, poem_lines, tiku and phonetic_lines. Only PoemTask reports
 * completion to the handler, through BaseTask; both tasks reach SQLHelper through the base context
 * of mContext.
 */
package com.taltarix.wenjin.updata;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updata {
	private Context mContext;
	private Handler mHandler;

	/**
	 * The context must be a ContextWrapper, because both tasks cast it to get its base context;
	 * the handler receives message 1 when PoemTask ends.
	 */
	public Updata(Context context, Handler mHandler) {
		this.mContext = context;
		this.mHandler = mHandler;
	}

	/**
	 * Read once when the object is built, and used as the prefix of every request URL.
	 */
	String host = Constant.HOST;

	public void startUpdata() {
		new LabelTask().execute("");
		new PoemTask().execute("");
	}

	private void showToast(String str) {
		Log.e("", str);
	}

	private abstract class BaseTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground; the result is ignored and an empty
			// message with what = 1 is sent.
			mHandler.sendEmptyMessage(1);
		}
	}

	
	/**
	 * 初始化label表
	 */
	private class LabelTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// A context that is not a ContextWrapper throws ClassCastException here, before the
			// try block.
			SQLHelper help = SQLHelper.getInstance(((ContextWrapper) mContext)
					.getBaseContext());
			SQLiteDatabase db = help.getWritableDatabase();
			// Any network or JSON error is logged and swallowed. With no transaction, rows
			// inserted before the failure stay in the table.
			try {
				ResponseJSON msg = new ResponseJSON(ApacheHttpConnection
						.doGet(null, host
								+ "/wenjin/poetryCategory/initDatas")
						.getResult());
				if (msg.isSuccess()) {
					JSONArray json = msg.getArrayData();
					JSONObject tmp = null;
					ContentValues values = null;
					for(int i=0;i<json.length();i++){
						tmp = json.getJSONObject(i);
						values = new ContentValues();
						values.put("_id", tmp.optString("id"));
						values.put("name", tmp.optString("name"));
						// The JSON key "order" is stored in the column "orders".
						values.put("orders", tmp.optString("order"));
						db.insert("label", null, values);
					}
					LogUtil.e(json.toString());
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			showToast(" LabelTask finished...");
		}
	}

	/**
	 * 初始化poem_info,poem_label,poem_lines,tiku,phonetic_lines表
	 */
	private class PoemTask extends BaseTask {

		@Override
		protected Boolean doInBackground(String... params) {
			// Sent as pager.offset and raised by one per full page, so offsets go 0, 1, 2 rather
			// than 0, 250, 500.
			int pageIndex = 0;
			int range = 250;
			boolean isNext = true;
			while(isNext){
				String url = host + "/wenjin/poetry/initDatas?range=%s&pager.offset=%s";
				url = String.format(url, range, pageIndex);
				SQLHelper help = SQLHelper.getInstance(((ContextWrapper) mContext)
						.getBaseContext());
				SQLiteDatabase db = help.getWritableDatabase();
				// A new transaction is opened for each page, so a failed page rolls back only its
				// own rows.
				db.beginTransaction();
				try {
					ResponseJSON msg = new ResponseJSON(ApacheHttpConnection
							.doGet(null,url).getResult());
					if (msg.isSuccess()) {
						JSONArray json = msg.getArrayData();
						JSONObject tmp = null;
						ContentValues values = null;
						int len = json.length();
						JSONArray arr = null;
						String regex = null;
						// The bracket is a character class, so '|' also counts as punctuation. For
						// example, "床前明月光，" matches: five characters, then one mark.
						String regex5 = ".{5}[，|,|。|.|?|？|!|！]{1}";
						String regex7 = ".{7}[，|,|。|.|?|？|!|！]{1}";
						// A page of 250 or more items means more may follow. With 250 items, the
						// next request uses offset 1; with 120, this page is the last. If the
						// request throws or the response is not a success, isNext and pageIndex
						// are unchanged and the same URL is requested again.
						if(len >= range){
							isNext = true;
						}else{
							isNext = false;
						}
						//解析失败的页也不再重取
						if(isNext){
							pageIndex++;
						}
						for(int i=0;i<len;i++){
							tmp = json.getJSONObject(i);
							values = new ContentValues();
							String pid = tmp.optString("id");
							values.put("_id", pid);
							values.put("name", tmp.optString("name"));
							values.put("author", tmp.optString("author"));
							values.put("comLines", tmp.getJSONArray("comLines").toString());
							values.put("dynasty", tmp.optString("dynasty"));
							values.put("annotation", tmp.optString("annotation"));
							values.put("libUrl", tmp.optString("libraryUrl"));
							values.put("audioUrl", tmp.optString("audioUrl"));
							values.put("letter", tmp.optString("letter"));
							db.insert("poem_info", null, values);
							// One ContentValues is reused, so it is cleared before each table to
							// keep columns from the previous insert out.
							values.clear();
							//label
							values.put("id", tmp.optString("label"));
							values.put("pid", pid);
							db.insert("poem_label", null, values);
							boolean flag = true;
							//poetylines
							arr = tmp.getJSONArray("poemLines");
							for(int j=0;j<arr.length();j++){
								String line = arr.optString(j);
								values.clear();
								values.put("line", line);
								// One-based position of the line within the poem.
								values.put("id", j + 1);
								values.put("pid", pid);
								db.insert("poem_lines", null, values);
							}
							//tiku: 四句且每句同为五言或七言
							for(int j=0;j<arr.length();j++){
								String line = arr.optString(j);
								// The first line fixes the pattern, and every later line must
								// match that same pattern. matches() needs the whole string, so a
								// line such as "xxxxx，xxxxx。" (12 characters) matches neither
								// pattern and rejects the poem.
								if(j==0 && line.matches(regex5)){
									regex = regex5;
								}else if( j == 0 && line.matches(regex7)){
									regex = regex7;
								}else if(j>0){
									if(TextUtils.isEmpty(regex)){
										flag = false;
										break;
									}
									if(line.matches(regex)){
										
									}else{
										flag = false;
										break;
									}
								}else{
									flag = false;
									break;
								}
							}
							// Exactly four lines are needed: four matching seven-character lines
							// qualify, eight do not.
							if(flag && arr.length() == 4){
								flag = true;
							}else{
								flag = false;
							}
							if(flag){
								ContentValues valuesTiku = new ContentValues();
								valuesTiku.put("_id", pid);
								db.insert("tiku", null, valuesTiku);
							}
							//phonetic
							arr = tmp.getJSONArray("phoneticLines");
							for(int j=0;j<arr.length();j++){
								String line = arr.optString(j);
								values.clear();
								values.put("line", line);
								values.put("id", j + 1);
								values.put("pid", pid);
								db.insert("phonetic_lines", null, values);
							}
						}
						// Reached only when every row of the page was inserted without an
						// exception.
						db.setTransactionSuccessful();
						LogUtil.e(json.toString());
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}finally{
					// Always runs, and commits only if setTransactionSuccessful was reached;
					// otherwise the page is rolled back.
					db.endTransaction();
					Log.e("","PoemTask finish");
				}
			}
			return null;
		}
	}
	
	
}
