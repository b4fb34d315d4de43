/*
 * Holds one player's name, rank text and score; only the rank and the score can change after
 * construction.
 */
package com.taltarix.wenjin.beans;

/**
 * 玩家：名字、排名与积分
 */
public class User {

	private String name;
	private String rank;
	private int score;

	public User(String name, String rank, int score) {
		this.name = name;
		this.rank = rank;
		this.score = score;
	}

	/**
	 * 服务器返回的积分是字符串
	 */
	public User(String name, String rank, String score) {
		// A score of "12" becomes 12, while null or "12.5" throws NumberFormatException before any
		// field is set.
		this(name, rank, Integer.parseInt(score));
	}

	public String getName() {
		return name;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
