/*
 * Single SQLiteOpenHelper for a database file kept on external storage, whose first-time schema
 * covers labels, poems, poem lines, phonetic lines, several id-only tables, users and rankings.
 * Readers return Cursors that the caller must close, while the count, label-list and favourite
 * helpers close their own. Every method opens the database through getWritableDatabase, so the
 * first call may create the file and run onCreate.
 */
package com.taltarix.wenjin.updata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.taltarix.wenjin.util.LogUtil;

import java.util.Calendar;

public class SQLHelper extends SQLiteOpenHelper {

	/**
	 * Created lazily by getInstance without synchronization; the context from the first call is
	 * the one used by the helper.
	 */
	private static SQLHelper instance;

	/**
	 * An absolute path on external storage, computed once when the class loads, so the file lives
	 * outside the app's private database folder.
	 */
	private static final String DATABASE_NAME = Environment.getExternalStorageDirectory().getPath() + "/wenjin123";
	private static final int DATABASE_VERSION = 1;

	private SQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static SQLHelper getInstance(Context con) {
		if (instance == null) {
			Log.e("", DATABASE_NAME);
			instance = new SQLHelper(con);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created inside one try block, so if one CREATE fails the tables after it
		// are skipped and the error is only logged.
		try {
			db.execSQL("CREATE TABLE label ("
					+ "_id INTEGER PRIMARY KEY, name TEXT, orders INTEGER);");
			db.execSQL("CREATE TABLE poem_info ("
					+ "_id INTEGER PRIMARY KEY ASC, letter TEXT,comLines TEXT,name TEXT,author TEXT,"
					+ "dynasty TEXT,annotation TEXT,libUrl TEXT,audioUrl TEXT);");
			db.execSQL("CREATE TABLE poem_lines ("
					+ "_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,"
					+ "pid INT,line TEXT);");
			db.execSQL("CREATE TABLE poem_label ("
					+ "_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,"
					+ "pid INT);");
			
			db.execSQL("CREATE TABLE phonetic_lines ("
					+ "_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,"
					+ "pid INT,line TEXT);");
            
			db.execSQL("CREATE TABLE tiku ("
					+ "_id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE cqtk ("
					+ "_id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE lltk ("
					+ "_id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE favourite ("
					+ "_id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE t_user ("
					+ "_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,name text,score INT,rank TEXT,last BIGINT);");
			db.execSQL("CREATE TABLE rankTop ("
				    + "rank INTEGER, name TEXT, score INTEGER, phone TEXT);");
			
		} catch (SQLiteException e) {
			LogUtil.e(e);
		}

	}

	/**
	 * No-op: raising DATABASE_VERSION would call this and leave the existing schema unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor getLabel() {
		return getWritableDatabase().query("label", new String[] { "name" },
				null, null, null, null, "_id");
	}
	
	/**
	 * Slot 0 always holds "全部" and the label names follow in _id order, so 2 labels give an array
	 * of length 3.
	 */
	public String[] getLabelList() {
		Cursor c = getLabel();
		String[] data = new String[c.getCount() + 1];
		data[0] = "全部";
		for (int i = 0; i < (data.length - 1); i++) {
			c.moveToPosition(i);
			data[i+1] = c.getString(0);
		}
		c.close();
		return data;
	}

	/**
	 * An id of 0 searches all poems; otherwise id - 1 is the label id, so id 3 matches
	 * poem_label.id = 2. An empty or null name becomes "%%", which matches every non-null name.
	 */
	public Cursor searchPoem(int id, String name) {
		if (TextUtils.isEmpty(name)) {
			name = "";
		}
		String s = "name LIKE ?";
		// the search text is bound as an argument, never concatenated into SQL
		String[] args = new String[] { "%" + name + "%" };
		if (id == 0) {
			return getWritableDatabase().query("poem_info",
					new String[] { "_id", "name" }, s, args, null, null, "_id");
		}
		
		s += " AND poem_info._id=poem_label.pid AND poem_label.id=" + (id - 1);
		// Joins poems to labels through poem_label.pid and filters by the label id together with
		// the bound name pattern.
		s = "select poem_info._id,name from poem_info,poem_label where poem_info._id=poem_label.pid and name like ? and poem_label.id="+(id-1);
		return getWritableDatabase().rawQuery(s, args);
	}
	
	public Cursor getPoemInfo(int id){
		return getWritableDatabase().query("poem_info",null, "_id=" + id,
				null, null, null, null);
	}
	
	public Cursor getPoemLines(int id){
		// Rows come back ordered by the id column, not by the autoincrement _id.
		return getWritableDatabase().query("poem_lines",null, "pid=" + id,
				null, null, null, "id");
	}
	public Cursor getPoemphonetic(int id){
		return getWritableDatabase().query("phonetic_lines",null, "pid=" + id,
				null, null, null, "id");	
	}
	
	public Cursor getCQTK() {
		return getWritableDatabase().query("cqtk", null,
				null, null, null, null, null);
	}
	public Cursor getLLKTK() {
		return getWritableDatabase().query("lltk", null,
				null, null, null, null, null);
	}
	
	public int getCQCount() {
		return getCount("cqtk");
	}
	public int getLLKCount() {
		return getCount("lltk");
	}
	public int getPoemCount() {
		return getCount("poem_info");
	}
	
	/**
	 * The table name is concatenated into the SQL, and the callers only pass fixed names. COUNT(*)
	 * always returns one row, so moveToFirst succeeds even on an empty table.
	 */
	private int getCount(String table) {
		Cursor c = getWritableDatabase().rawQuery(
				"SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public boolean isAddToFavourite(long id) {
		Cursor cur = getWritableDatabase().query("favourite", null,
				"_id=" + id, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count != 0;
	}
	
	/**
	 * insert returns -1 on failure, such as a duplicate _id primary key, so adding an id a second
	 * time returns false.
	 */
	public boolean addToFavourite(long id) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		return (getWritableDatabase().insert("favourite", null, values) >= 0);
	}
	
	/**
	 * Picks a value in 1..count from the day of the year, for example day 45 with 40 poems gives
	 * 45 % 40 + 1 = 6. It returns -1 when poem_info is empty.
	 */
	public long getNativeRecomend() {
		int count = getPoemCount();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int today = cal.get(Calendar.DAY_OF_YEAR);
		return count == 0 ? -1 : today % count + 1;
	}
	
}
