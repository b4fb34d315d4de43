/*
 * Runs upload and the rank list against the test server, which is started before each test.
 * Players are registered and scored through direct HTTP calls, and a user is then uploaded through
 * the hall's upload button. On success the new score and rank are written into the rank
 * preferences, and the hall opens the rank list, which loads the server's ordering in the
 * background. The second test covers an unknown player and a stopped server.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarix.wenjin.PhonePreference;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.WenjinTestRunner;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.net.Constant;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RankTopActivityTest extends WenjinTestCase {

	private GameHallActivity hall;

	@Before
	public void startService() throws Exception {
		runService();
	}

	/** Registers a player with the server and sets its score there. */
	private void player(String name, int score) throws Exception {
		// The name is URL-encoded as UTF-8. The phone id goes with registration, and the order
		// request sets the score. Each stream is opened and closed only so that the request is
		// made.
		String n = "name=" + URLEncoder.encode(name, "UTF-8");
		new URL(Constant.REGIST_USER + n + "&pid=" + PhonePreference.getInstance(app).getPID()).openStream().close();
		new URL(Constant.GET_ORDER + n + "&score=" + score).openStream().close();
	}

	/**
	 * Uploads from a fresh hall and keeps that hall, so the activities it starts can be read.
	 */
	private void upload(String name, int score) {
		((WenJinApplication) app).setUser(new User(name, "第9名", score));
		hall = launch(GameHallActivity.class);
		GameHallActivityTest.click(hall, "上传");
	}

	/**
	 * Builds the row view afresh from the adapter, so the text can be read even for a row that is
	 * not laid out.
	 */
	private static String cell(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void uploadSendsTheScoreAndTheRankListShowsTheServersRanking() throws Exception {
		// These scores place the uploaded player in second place: 2000000002 first, the upload of
		// 2000000001 second, 2000000000 third, and the zero scores after them.
		player("丙榜一", 2000000002);
		player("丙榜二", 0);
		player("丙榜三", 2000000000);
		player("丙榜四", 0);
		upload("丙榜二", 2000000001);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		Intent next = shadowOf(hall).getNextStartedActivity();
		assertEquals(RankTopActivity.class.getName(), next.getComponent().getClassName());
		// After upload, the stored value is the score and the server's name for second place
		// joined by a dash.
		assertEquals("2000000001-贰名", RankPreference.instance(app).getScoreRank("丙榜二"));
		RankTopActivity top = launch(RankTopActivity.class, next);
		final ListView list = (ListView) top.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		String[] titles = { "状元", "榜眼", "探花", "第4名" };
		String[] names = { "丙榜一", "丙榜二", "丙榜三" };
		for (int row = 0; row < 4; row++) {
			assertEquals(titles[row], cell(list, row, R.id.rank_order));
		}
		for (int row = 0; row < 3; row++) {
			TextView name = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.rank_name);
			assertEquals(names[row], name.getText().toString());
			// Only the uploading user's row, the second, is drawn in red.
			assertEquals(row == 1 ? Color.RED : Color.BLACK, name.getCurrentTextColor());
		}
	}

	@Test
	public void anUnknownPlayerOrTheServerDownToastsTheError() throws Exception {
		// A name never registered gets the server error toast.
		upload("丙无名", 10);
		waitFor(() -> "上传失败,服务器异常,请稍后在试!".equals(ShadowToast.getTextOfLatestToast()));
		// With the server stopped, upload gives the network toast and opens nothing, and the rank
		// list gets no adapter.
		WenjinTestRunner.stopServer();
		try {
			GameHallActivityTest.click(hall, "上传");
			waitFor(() -> "上传失败,网络异常或者信号弱！".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(hall).getNextStartedActivity());
			RankTopActivity top = launch(RankTopActivity.class);
			waitFor(() -> "无网络,请检查您的网络情况".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(((ListView) top.findViewById(android.R.id.list)).getAdapter());
		} finally {
			// Restarting in finally keeps the server up for later tests even if an assertion
			// fails.
			WenjinTestRunner.startServer();
		}
	}
}
