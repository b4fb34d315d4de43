/*
 * Five score bands in ascending order, each pairing a contiguous score range ending at
 * Integer.MAX_VALUE with a points increment and a title; RankPreference.getCurRank relies on this
 * order.
 */
package com.taltarix.wenjin.game;

//用户等级，第一个数值是等级索引，第二个数值是台阶的最小值，第三个数值是台阶的最大值，第四个是加分数，第五个是等级名称
public enum Rank {
	LEVEL1(0, 0, 99, 2, "童生"), LEVEL2(1, 100, 399, 4, "秀才"), LEVEL3(2, 400,
			1599, 8, "举人"), LEVEL4(3, 1600, 2999, 10, "贡士"), LEVEL5(4, 3000,
			Integer.MAX_VALUE, 100, "进士");
	/**
	 * 等级索引
	 */
	public final int levelIndex;
	/**
	 * 台阶中的最小值
	 */
	public final int minScore;
	/**
	 * 台阶中的最大值
	 */
	public final int maxScore;
	/**
	 * 加分数
	 */
	public final int scoreOffset;
	/**
	 * 等级名称
	 */
	public final String desc;

	private Rank(int levelIndex, int min, int max, int scoreOffset, String desc) {
		this.levelIndex = levelIndex;
		this.minScore = min;
		this.maxScore = max;
		this.scoreOffset = scoreOffset;
		this.desc = desc;
	}
}
