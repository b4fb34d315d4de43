/*
 * Manages one SQLite database kept as "wenjin" in the app's database directory, and creates its
 * label, poem, favourite, user and ranking tables the first time the file is opened. Label and
 * poem queries return open Cursors that the caller must close. The previous, next, first and last
 * helpers close their own cursor and return a poem id, or -1 when there is none. Every query goes
 * through getWritableDatabase() on the shared helper from getInstance(), and closeDB() closes that
 * helper and clears it so the next getInstance() opens a new one.
 */
package com.taltarix.wenjin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.taltarix.wenjin.util.LogUtil;

import java.util.Calendar;

/**
 * 数据库操作工具类
 * 
 */
public class SQLHelper extends SQLiteOpenHelper {

	/**
	 * The shared helper, created on the first getInstance() call and reset to null by closeDB().
	 */
	private static SQLHelper instance;
	/**
	 * Must be set before the constructor runs, because the constructor hands it to
	 * SQLiteOpenHelper; an absolute path puts the file in the context's database directory.
	 */
	private static String DATABASE_NAME;
	private static int DATABASE_VERSION = 1;

	private SQLHelper(Context con) {
		super(con, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The database path is fixed by the first call; later calls return the same helper whatever
	 * context they pass.
	 */
	public static SQLHelper getInstance(Context con) {
		if (instance == null) {
			DATABASE_NAME = con.getDatabasePath("wenjin").getAbsolutePath();
			instance = new SQLHelper(con);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. If one statement throws, the error
		// is logged and the CREATE statements after it are not run.
		try {
			db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY, name TEXT, orders INTEGER);");
			db.execSQL("CREATE TABLE poem_info (_id INTEGER PRIMARY KEY ASC, letter TEXT,comLines TEXT,name TEXT,author TEXT,dynasty TEXT,annotation TEXT,libUrl TEXT,audioUrl TEXT);");
			db.execSQL("CREATE TABLE poem_lines (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,pid INT,line TEXT);");
			db.execSQL("CREATE TABLE poem_label (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,pid INT);");
			db.execSQL("CREATE TABLE phonetic_lines (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,pid INT,line TEXT);");
			db.execSQL("CREATE TABLE tiku (_id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE favourite (_id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE t_user (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, id INT,name text,score INT,rank TEXT,last BIGINT);");
			db.execSQL("CREATE TABLE rankTop (rank INTEGER, name TEXT, score INTEGER, phone TEXT);");
		} catch (SQLiteException e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 获取词库中所有标签
	 * 
	 * @return
	 */
	public Cursor getLabel() {
		Cursor cursor = getWritableDatabase().query("label", new String[] { "name" }, null, null, null, null, "_id");
		return cursor;
	}

	public Cursor getLabels(int id) {
		String sql = "";
		// id 0 means every label; a poem listed under several labels appears once.
		// Rows are ordered by pid, and prev/next navigation walks that order.
		if (id == 0) {
			sql = "select distinct poem_label.pid from poem_label order by pid";
			return getWritableDatabase().rawQuery(sql, null);
		}
		// A nonzero id returns only the poems filed under that label id, with no de-duplication.
		sql = "select poem_label.pid from poem_label where poem_label.id=" + id + " order by pid";
		return getWritableDatabase().rawQuery(sql, null);

	}

	public String[] getLabelList() {
		Cursor c = getLabel();
		// Slot 0 holds the all-poems entry, so each label name moves down one slot; with 3 labels
		// the array has 4 entries.
		String[] data = new String[c.getCount() + 1];
		data[0] = "全部诗词";
		for (int i = 0; i < data.length - 1; i++) {
			c.moveToPosition(i);
			data[i + 1] = c.getString(0);
		}
		c.close();
		return data;
	}

	/**
	 * 搜索古诗，id=0为搜索全部，否者按标签id搜索
	 * 
	 * @param id
	 * @param name
	 * @return
	 */
	public Cursor searchPoem(int id, String name) {
		Cursor cursor;
		// Null or empty text becomes the pattern "%%", which matches every poem whose name is not
		// null.
		if (TextUtils.isEmpty(name)) {
			name = "";
		}
		String condition = "name LIKE ?";
		String[] args = new String[] { "%" + name + "%" };
		if (id == 0) {
			cursor = getWritableDatabase().query("poem_info", new String[] { "_id", "name" }, condition, args, null, null, "_id");
		} else {
			condition += " AND poem_info._id=poem_label.pid AND poem_label.id=" + (id - 1);
			// For a label search, poems are joined to poem_label on pid and filtered on
			// poem_label.id equal to id, with the LIKE pattern as the only bound argument.
			cursor = getWritableDatabase().rawQuery("select poem_info._id,name from poem_info,poem_label where poem_info._id=poem_label.pid and name like ? and poem_label.id=" + id, args);
		}

		return cursor;
	}

	/**
	 * 搜索收藏夹中的古诗
	 * 
	 * @param condition
	 * @return
	 */
	public Cursor searchFavourite(String condition) {
		// Favourites are matched to poem_info by _id and listed in letter order.
		String sql = "select poem_info._id, poem_info.name from poem_info, favourite where favourite._id=poem_info._id and name like ? order by poem_info.letter";
		return getWritableDatabase().rawQuery(sql, new String[] { "%" + condition + "%" });
	}

	/**
	 * 获取上一首古诗的id,没有则返回-1
	 * 
	 * @param currId
	 * @param pid
	 * @return
	 */
	public long getPrePoem(long currId, int pid) {
		// Scans the label's pid list for currId; for example, with pids 3, 7, 9 and currId 7 it
		// returns 3. At row 0 moveToPrevious() fails, and an id not in the list also gives -1.
		Cursor c = getLabels(pid);
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getLong(0) == currId) {
				if (c.moveToPrevious() && c.getPosition() != -1) {
					long tmp = c.getLong(0);
					c.close();
					return tmp;
				} else {
					// 已经是第一首
					break;
				}
			}
		}
		c.close();
		return -1;
	}

	/**
	 * 获取下一首古诗的id,没有则返回-1
	 * 
	 * @param currId
	 * @param pid
	 * @return
	 */
	public long getNextPoem(long currId, int pid) {
		// Same scan as getPrePoem but one row forward; with pids 3, 7, 9 and currId 9,
		// moveToNext() fails and -1 is returned.
		Cursor c = getLabels(pid);
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getLong(0) == currId) {
				if (c.moveToNext() && c.getPosition() != c.getCount()) {
					long tmp = c.getLong(0);
					c.close();
					return tmp;
				} else {
					// 已经是最后一首
					break;
				}
			}
		}
		c.close();
		return -1;
	}

	/**
	 * 获取第一首诗的id，id=0为获取全部古诗中的第一首
	 * 
	 * @return
	 */
	public long getFirstPoem(int id) {
		// The lowest pid in the label's list, or -1 when the label has no poems.
		Cursor c = getLabels(id);
		if (c.moveToFirst()) {
			long tmp = c.getLong(0);
			c.close();
			return tmp;
		} else {
			c.close();
			return -1;
		}
	}

	/**
	 * 获取最后一首诗的id，id=0为获取全部古诗中的最后一首
	 * 
	 * @return
	 */
	public long getLastPoem(int id) {
		Cursor c = getLabels(id);
		if (c.moveToLast()) {
			long tmp = c.getLong(0);
			c.close();
			return tmp;
		} else {
			c.close();
			return -1;
		}
	}

	/**
	 * 获取收藏夹中下一首诗的id,若没有返回-1
	 * 
	 * @param currId
	 * @return
	 */
	public long getNextFavour(long currId) {
		// Favourites are walked in _id order, not the letter order that searchFavourite uses for
		// its list.
		Cursor c = getWritableDatabase().query("favourite", null, null, null, null, null, "_id");
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getLong(0) == currId) {
				if (c.moveToNext() && c.getPosition() != c.getCount()) {
					long tmp = c.getLong(0);
					c.close();
					return tmp;
				} else {
					// 已经是最后一首
					break;
				}
			}
		}
		c.close();
		return -1;
	}

	/**
	 * 获取收藏夹中上一首诗的id,若没有返回-1
	 * 
	 * @param currId
	 * @return
	 */
	public long getPreFavour(long currId) {
		Cursor c = getWritableDatabase().query("favourite", null, null, null, null, null, "_id");
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getLong(0) == currId) {
				if (c.moveToPrevious() && c.getPosition() != -1) {
					long tmp = c.getLong(0);
					c.close();
					return tmp;
				} else {
					// 已经是第一首
					break;
				}
			}
		}
		c.close();
		return -1;
	}

	/**
	 * 获取收藏夹中第一首古诗的id，没有则为-1
	 * 
	 * @return
	 */
	public long getFirstPoemInfo() {
		// The lowest favourite id, or -1 when the favourite table is empty.
		Cursor c = getWritableDatabase().query("favourite", null, null, null, null, null, "_id");
		if (c.moveToFirst()) {
			long tmp = c.getLong(0);
			c.close();
			return tmp;
		} else {
			c.close();
			return -1;
		}
	}

	/**
	 * 获取收藏夹中最后一首古诗的id，没有则为-1
	 * 
	 * @return
	 */
	public long getLastPoemInfo() {
		Cursor c = getWritableDatabase().query("favourite", null, null, null, null, null, "_id");
		if (c.moveToLast()) {
			long tmp = c.getLong(0);
			c.close();
			return tmp;
		} else {
			c.close();
			return -1;
		}
	}

	public Cursor getPoemInfo(int id) {
		Cursor c = getWritableDatabase().query("poem_info", null, "_id=" + id, null, null, null, null);
		return c;
	}

	public Cursor getPoemAuthor(String authorName) {
		// Selects rows whose author is not authorName; authorName is placed between double quotes,
		// and grouping by author returns one row for each other author.
		String condition = "author <>\"%s\"";

		condition = String.format(condition, authorName);
		Log.e("", "condition=" + condition);
		Cursor c = getWritableDatabase().query("poem_info", null, condition, null, "author", null, null);
		return c;
	}

	public Cursor getPoemLines(int id) {
		// Lines come back ordered by id, and getRecommend relies on that order to find a line by
		// its position.
		Cursor c = getWritableDatabase().query("poem_lines", null, "pid=" + id, null, null, null, "id");
		return c;
	}

	/**
	 * 获取推荐名句
	 * 
	 * @param id
	 * @return
	 */
	public String[] getRecommend(int id) {
		Cursor cuInfo = getPoemInfo(id);
		cuInfo.moveToFirst();
		String recom = cuInfo.getString(cuInfo.getColumnIndex("comLines"));
		// comLines holds a bracketed list of 1-based line numbers. For example, "[2,4]" is
		// stripped to "2,4" and split into {"2","4"}. "[]" yields no entries.
		String[] recIndex = recom.length() > 2 ? recom.substring(1, recom.length() - 1).split(",") : new String[0];
		String[] result = new String[recIndex.length];
		cuInfo.close();
		cuInfo = getPoemLines(id);
		int index = cuInfo.getColumnIndex("line");
		for (int i = 0; i < result.length; i++) {
			if (cuInfo.moveToPosition(Integer.parseInt(recIndex[i]) - 1)) {
				result[i] = cuInfo.getString(index);
			}
		}
		cuInfo.close();
		return result;
	}

	public Cursor getPoemphonetic(int id) {
		Cursor c = getWritableDatabase().query("phonetic_lines", null, "pid=" + id, null, null, null, "id");
		return c;
	}

	public Cursor getTiku() {
		Cursor c = getWritableDatabase().query("tiku", null, null, null, null, null, "_id");
		return c;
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

	public int getTikuCount() {
		return getCount("tiku");
	}

	public int getRankTopCount() {
		return getCount("rankTop");
	}

	/**
	 * 查询指定表中行数
	 * 
	 * @param tableName
	 * @return
	 */
	private int getCount(String tableName) {
		// COUNT(*) always yields exactly one row, so moveToFirst() needs no check.
		Cursor c = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + tableName, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public boolean isAddToFavourite(long id) {
		Cursor cursor = getWritableDatabase().query("favourite", null, "_id=" + id, null, null, null, "_id");
		int count = cursor.getCount();
		cursor.close();
		return count != 0;
	}

	/**
	 * 添加古诗到收藏夹
	 * 
	 * @param id
	 * @return
	 */

	public boolean addToFavourite(long id) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		// _id is the primary key, so adding an id that is already a favourite makes insert()
		// return -1, and this method returns false.
		long res = getWritableDatabase().insert("favourite", null, cv);
		return res >= 0;
	}

	/**
	 * 将古诗从收藏夹中删除
	 * 
	 * @param id
	 * @return
	 */
	public boolean delFavourite(long id) {
		// Returns false when the id was not a favourite and no row was deleted.
		int num = getWritableDatabase().delete("favourite", "_id=" + id, null);
		return num > 0;
	}

	/**
	 * 获取本地推荐的古诗id
	 * 
	 * @return 本地推荐的古诗id不会为0，从1开始算起；还没有古诗时为-1
	 */
	public long getNativeRecomend() {
		int count = getPoemCount();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// DAY_OF_YEAR in local time runs from 1 to 366.
		int date = cal.get(Calendar.DAY_OF_YEAR);
		// Gives 1..count and rotates daily. For example, day 45 with 120 poems gives 46, and day
		// 365 with 100 poems gives 66. An empty poem_info gives -1.
		long id = count == 0 ? -1 : (date % count) + 1;
		return id;
	}

	/**
	 * rankTop has no key, so each call adds a row even when that rank already exists.
	 */
	public void addRank(int rank, int score, String name, String phone) {
		ContentValues cv = new ContentValues();
		cv.put("rank", rank);
		cv.put("name", name);
		cv.put("score", score);
		cv.put("phone", phone);
		getWritableDatabase().insert("rankTop", null, cv);
	}

	public Cursor getRankTop() {
		// Rows come back in ascending rank order.
		Cursor c = getWritableDatabase().query("rankTop", null, null, null, null, null, "rank");
		return c;
	}

	public void clearRankTop() {
		getWritableDatabase().delete("rankTop", null, null);
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		// After this, any getInstance() call builds a fresh helper, which reopens the database.
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}
}
