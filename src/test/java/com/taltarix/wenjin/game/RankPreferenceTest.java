/*
 * Checks the rank band for each score and the stored form of a player's record.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;

import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.beans.User;

import org.junit.Test;

public class RankPreferenceTest extends WenjinTestCase {

	@Test
	public void scoresFallIntoContiguousBands() {
		int[] scores = { 0, 99, 100, 399, 400, 1599, 1600, 2999, 3000, Integer.MAX_VALUE };
		for (int i = 0; i < scores.length; i++) {
			// Scores come in pairs bounding each band, so index i/2 gives the expected rank: 0 and
			// 99 fall in the first band, 3000 and the largest int in the fifth.
			assertEquals(Rank.values()[i / 2], RankPreference.getCurRank(scores[i]));
		}
	}

	@Test
	public void aPlayerIsStoredAsScoreDashRank() {
		RankPreference pre = RankPreference.instance(app);
		pre.setUser(new User("丙存", "第12名", 120));
		assertEquals("120-第12名", pre.getScoreRank("丙存"));
		assertEquals(120, pre.getScore("丙存"));
		assertEquals("第12名", pre.getRank("丙存"));
		// Once the player is removed, the lookups fall back to 0 and an empty rank.
		pre.removeUser("丙存");
		assertEquals(0, pre.getScore("丙存"));
		assertEquals("", pre.getRank("丙存"));
		assertEquals(0, pre.getAllUser().size());
	}
}
