/*
 * Builds quiz content from the poem question bank: three-choice questions asking for a line, the
 * title or the author of a random poem, plus eight lines from four poems for the matching game.
 * Each builder draws distinct random row positions with getRandom, maps them to poem ids with
 * posiToId, and then reads lines and metadata through the shared SQLHelper. One instance holds the
 * first context and the bank size read when it is created.
 */
package com.taltarix.wenjin.game;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltarix.wenjin.db.SQLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class PoemFactory {
	private Context context;
	private int tikuCount;
	private Random random = new Random();

	private PoemFactory(Context con) {
		this.context = con;
		tikuCount = SQLHelper.getInstance(con).getTikuCount();
	}

	private static PoemFactory instance;

	public static PoemFactory getInstance(Context context) {
		if (instance == null) {
			// tikuCount is read only here, so every later random draw uses this count.
			instance = new PoemFactory(context);// 这时候查一下当前的一个题库的数量；
		}
		return instance;
	}

	/**
	 * 获取诗歌句意题
	 * 
	 * @param isOption
	 *            是否可选择
	 */
	public PoemGameItem getPoemLine(boolean isOption) {
		int[] poem = getRandom(tikuCount, 3);
		// 取诗歌的id
		poem = posiToId(poem);
		String[] question = getFourLines(poem[0]);// 第一个是题目的诗歌；
		String[] answer = new String[3];
		// 随机选取第1首诗的第start句作为答案，放在选项的第end位；
		int start = random.nextInt(4);
		int end = random.nextInt(3);
		// The correct line goes to slot end, and lines from the other two poems fill the other
		// slots: (end + 4) % 3 and (end + 2) % 3 are the two remaining indexes. Example: end 2
		// gives slots 0 and 1.
		answer[end] = question[start];
		answer[(end + 4) % 3] = getFourLines(poem[1])[random.nextInt(4)];
		answer[(end + 2) % 3] = getFourLines(poem[2])[random.nextInt(4)];
		PoemGameItem item = new PoemGameItem(isOption);
		item.setQuestion(question);
		item.setAnswer(answer);
		item.setQuesPosi(start);
		item.setAnswerPosi(end);
		// 如果不可选择，则把正确诗句放在首段
		if (!isOption)
			answer[0] = question[start];
		return item;
	}

	/**
	 * 获取诗名题
	 */
	public PoemGameItem getPoemName(boolean isOption) {
		int[] poem = getRandom(tikuCount, 3);
		// 取诗歌的id
		poem = posiToId(poem);
		String[] question = getFourLines(poem[0]);// 第一个是题目的诗歌；
		String[] answer = new String[3];
		int start = 5;
		int end = random.nextInt(3);
		// Index 5 of the getFourLines result is the title.
		answer[end] = question[start];
		answer[(end + 4) % 3] = getFourLines(poem[1])[5];
		answer[(end + 2) % 3] = getFourLines(poem[2])[5];
		PoemGameItem item = new PoemGameItem(isOption);
		item.setQuestion(question);
		item.setAnswer(answer);
		item.setQuesPosi(start);
		item.setAnswerPosi(end);
		if (!isOption)
			answer[0] = question[start];

		return item;
	}
	
	/**
	 * 获取作者题
	 */
	public PoemGameItem getPoemAuthor(boolean isOption) {
		int[] poem = getRandom(tikuCount, 3);
		// 取诗歌的id
		poem = posiToId(poem);
		String[] question = getFourLines(poem[0]);// 第一个是题目的诗歌；
		String[] answer = new String[3];
		int start = 4;
		int end = random.nextInt(3);
		answer[end] = question[start];
		ArrayList<String> authors = new ArrayList<String>();
		String author = answer[end];
		authors.add(author);
		Cursor cursor = SQLHelper.getInstance(context).getPoemAuthor(author);
		cursor.moveToFirst();
		int count =cursor.getCount();
		Random random = new Random();
		// Picks random rows from the author cursor until it finds two authors that differ from the
		// correct one and from each other. The cursor needs at least three distinct authors, or
		// the loop never ends.
		while(authors.size()<3){
			 int p =random.nextInt(count);
				cursor.moveToPosition(p);
		        author = cursor.getString(cursor.getColumnIndex("author"));
			 if(!authors.contains(author)){
				 authors.add(author);
			 }
		}
		cursor.close();
		answer[(end + 4) % 3] = authors.get(1);
		answer[(end + 2) % 3] = authors.get(2);
		Log.e("", "共有"+count+",三个作者："+authors);
		PoemGameItem item = new PoemGameItem(isOption);
		item.setQuestion(question);
		item.setAnswer(answer);
		item.setQuesPosi(start);
		item.setAnswerPosi(end);
		if (!isOption)
			answer[0] = question[start];

		return item;
	}

	/**
	 * 
	 * @param crossline
	 *            为true时每首诗的两句分在上下两组，否则相邻排列
	 * @return 八句诗
	 */
	public String[] getConnectLines(boolean crossline) {
		int[] poem = getRandom(tikuCount, 4);
		Log.e("", "getConnectLines:"+Arrays.toString(poem));
		poem = posiToId(poem);
		ArrayList<String> list = new ArrayList<String>(8);
		for (int i = 0; i < 8; i++) {
			list.add(" ");
		}
		for (int i = 0; i < 4; i++) {
			String[] tmp = getTwoLines(poem[i]);
			if (crossline) {
				// With crossline, poem i's pair goes to i and i + 4, the top and bottom slots of
				// the connecting view; otherwise each pair takes 2i and 2i + 1.
				list.set(i, tmp[0]);
				list.set(i + 4, tmp[1]);
			} else {
				list.set(i * 2, tmp[0]);
				list.set(i * 2 + 1, tmp[1]);
			}
		}
		return list.toArray(new String[8]);
	}

	private String[] getFourLines(int id) {
		String[] result = new String[6];
		Cursor cursor = SQLHelper.getInstance(context).getPoemInfo(id);
		cursor.moveToFirst();
		result[5] = cursor.getString(cursor.getColumnIndex("name"));
		result[4] = cursor.getString(cursor.getColumnIndex("author"));
		cursor.close();
		cursor = SQLHelper.getInstance(context).getPoemLines(id);
		// Cursor rows are read backward, so row 3 becomes index 0 and row 0 becomes index 3; index
		// 4 holds the author and index 5 the title.
		for (int i = 3; i >= 0; i--) {
			cursor.moveToPosition(i);
			result[3 - i] = cursor.getString(cursor.getColumnIndex("line"));
		}
		cursor.close();
		return result;
	}

	private String[] getTwoLines(int id) {
		Cursor cursor = SQLHelper.getInstance(context).getPoemLines(id);
		String[] result = new String[2];
		// start is 0 or 2, so the pair is rows 0-1 or rows 2-3.
		int start = random.nextInt(2) * 2;
		cursor.moveToPosition(start);
		result[0] = cursor.getString(cursor.getColumnIndex("line"));
		cursor.moveToNext();
		result[1] = cursor.getString(cursor.getColumnIndex("line"));
		cursor.close();
		return result;
	}

	/**
	 * Replaces each row position in the given array with the first column of that bank row and
	 * returns the same array.
	 */
	public int[] posiToId(int[] posi) {
		Cursor cursor = SQLHelper.getInstance(context).getTiku();
		for (int i = 0; i < posi.length; i++) {
			cursor.moveToPosition(posi[i]);
			posi[i] = cursor.getInt(0);
		}
		cursor.close();
		return posi;
	}
	/**
	 * Returns count distinct values in [0, bound); bound must be at least count, because the loop
	 * ends only after count distinct values.
	 */
	private int[] getRandom(int bound, int count) {
		ArrayList<Integer> tmp = new ArrayList<Integer>(3);
		int[] result = new int[count];
		while (tmp.size() < count) {
			Random random = new Random(System.currentTimeMillis());
			int rand = random.nextInt(bound);
			if (!tmp.contains(rand)) {
				tmp.add(rand);
			}
		}
		for (int i = 0; i < tmp.size(); i++) {
			result[i] = tmp.get(i);
		}
		return result;
	}

	public static class PoemGameItem {
		String[] question;
		int quesPosi;
		String[] answer;
		int answerPosi;

		/**
		 * Fills question and answer with a fixed sample poem that the setters replace; isOption is
		 * not kept.
		 */
		public PoemGameItem(boolean isOption) {
			question = new String[6];
			question = new String[] { "疑是银河落九天．", "飞流直下三千尺，", "遥看瀑布挂前川．", "日照香炉生紫烟，",
					"唐·李白", "望庐山瀑布" };
			answer = new String[] { "小来思报国", "百川东到海", "盛年不重来" };
		}

		public int getAnswerPosi() {
			return answerPosi;
		}

		public void setAnswerPosi(int answerPosi) {
			this.answerPosi = answerPosi;
		}

		public int getQuesPosi() {
			return quesPosi;
		}

		public void setQuesPosi(int quesPosi) {
			this.quesPosi = quesPosi;
		}

		public String[] getQuestion() {
			return question;
		}

		public void setQuestion(String[] question) {
			this.question = question;
		}

		public String[] getAnswer() {
			return answer;
		}

		public void setAnswer(String[] anser) {
			this.answer = anser;
		}
	}
}
