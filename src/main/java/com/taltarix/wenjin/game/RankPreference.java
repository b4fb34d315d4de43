/*
 * Keeps one shared store, the "rank" preferences file, that maps each user name to a "score-rank"
 * string. Getters split that string and fall back to 0 or "" when the key is missing or malformed.
 */
package com.taltarix.wenjin.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taltarix.wenjin.beans.User;

import java.util.Map;

/**
 * 存储用户排行信息与积分，key为用户名，value=积分-等级
 */
public class RankPreference {

	private SharedPreferences sp;
	private static RankPreference instance;

	private RankPreference(Context con) {
		sp = con.getSharedPreferences("rank", Context.MODE_PRIVATE);
	}

	/**
	 * The first Context passed builds the instance; later calls return it and ignore their
	 * argument.
	 */
	public static RankPreference instance(Context con) {
		if (instance == null) {
			instance = new RankPreference(con);
		}
		return instance;
	}

	public void setUser(User user) {
		setScoreRank(user.getName(), user.getScore(), user.getRank());
	}

	public int getScore(String name) {
		String scoreRank = sp.getString(name, "");
		int score = 0;
		if (!TextUtils.isEmpty(scoreRank)) {
			// Exactly two parts are required; a rank holding '-' or a negative score such as
			// "-5-x" (three parts) yields 0 here and "" in getRank. A non-numeric first part makes
			// parseInt throw.
			String[] s = scoreRank.split("[-]");
			if (s != null && s.length == 2) {
				score = Integer.parseInt(s[0]);
			}
		}
		return score;
	}

	public void removeUser(String name) {
		sp.edit().remove(name).commit();
	}

	public String getRank(String name) {
		String scoreRank = sp.getString(name, "");
		if (!TextUtils.isEmpty(scoreRank)) {
			String[] s = scoreRank.split("[-]");
			if (s != null && s.length == 2) {
				return s[1];
			}
		}
		return "";
	}

	public String getScoreRank(String key) {
		String scoreRank = sp.getString(key, "");
		return scoreRank;
	}

	public void setScoreRank(String name, int score, String rank) {
		sp.edit().putString(name, score + "-" + rank).commit();
	}

	public Map<String, ?> getAllUser() {
		// User names share this file with keys such as "order" and those removed in clearUserInfo,
		// so the map holds those too.
		Map<String, ?> map = sp.getAll();
		return map;
	}

	public String getOrder() {
		return sp.getString("order", "不可用");
	}

	// 清空当前用户信息
	public void clearUserInfo() {
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("jifen");
		ed.remove("order");
		ed.remove("name");
		ed.remove("rank");
		ed.commit();
	}

	public static Rank getCurRank(int score) {
		Rank[] ranks = Rank.values();
		// Walks from index 4 down to 1 and returns the first band whose minimum the score reaches;
		// for example, 450 skips LEVEL5 and LEVEL4 and returns LEVEL3. Anything below 100,
		// including negatives, falls to LEVEL1.
		for (int i = 4; i > 0; --i) {
			if (score >= ranks[i].minScore)
				return ranks[i];
		}
		return Rank.LEVEL1;
	}
}
