/*
 * Pairs each of the three top places with its ordinal label and title.
 */
package com.taltarix.wenjin.game;

/**
 * 排行前三名的名次与称号
 */
public enum ServerRank {
	ONE("壹名", "状元"), TWO("贰名", "榜眼"), THREE("叁名", "探花");

	public String rank;
	public String desc;

	private ServerRank(String rank, String desc) {
		this.rank = rank;
		this.desc = desc;
	}
}
