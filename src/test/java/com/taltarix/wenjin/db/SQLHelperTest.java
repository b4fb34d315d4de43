/*
 * Runs SQLHelper queries on a fresh copy of the bundled database and checks the returned poem ids
 * and lines.
 */
package com.taltarix.wenjin.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.taltarix.wenjin.WenjinTestCase;

import org.junit.Test;

public class SQLHelperTest extends WenjinTestCase {

	/**
	 * Joins column 0 of every row with spaces and closes the cursor; a cursor with no rows gives
	 * an empty string.
	 */
	private static String ids(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getLong(0)).append(' ');
		}
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void searchFiltersByLabelAndNameAndRecommendationsComeFromComLines() throws Exception {
		copyDatabase();
		SQLHelper db = SQLHelper.getInstance(app);
		assertEquals("3 8 12 17", ids(db.searchPoem(2, null)));
		assertEquals("4 7 11 16 20", ids(db.searchPoem(5, "")));
		// Under label 0 the text "春" alone picks 11 and 15; label 5 keeps only 11, and label 2
		// keeps neither.
		assertEquals("11 15", ids(db.searchPoem(0, "春")));
		assertEquals("11", ids(db.searchPoem(5, "春")));
		assertEquals("", ids(db.searchPoem(2, "春")));
		assertArrayEquals(new String[] { "大漠孤烟直，", "长河落日圆。" }, db.getRecommend(17));
		assertArrayEquals(new String[] { "举头望明月，", "低头思故乡。" }, db.getRecommend(1));
	}

	@Test
	public void nextAndPreviousOverAllPoemsPassAPoemWithTwoLabels() throws Exception {
		copyDatabase();
		SQLHelper db = SQLHelper.getInstance(app);
		// A second label row for poem 1 must not stop next and previous under label 0 from
		// stepping from 1 to 2 and back.
		ContentValues label = new ContentValues();
		label.put("id", 2);
		label.put("pid", 1);
		db.getWritableDatabase().insert("poem_label", null, label);
		assertEquals(2, db.getNextPoem(1, 0));
		assertEquals(1, db.getPrePoem(2, 0));
	}
}
