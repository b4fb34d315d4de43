/*
 * Drives the game's fail screen under Robolectric. The test launches it with a set of extras and
 * checks how each extra is rendered into its text view. It then clicks the screen's buttons and
 * inspects the intents and broadcasts that follow. The upload button only broadcasts a request, so
 * the test plays the service's part by sending the reply broadcast. The toast and the start of the
 * rank list appear only after the main looper has run.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.poem.PoemListActivity;
import com.taltarix.wenjin.service.WenjinService;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class GameFailActivityTest extends WenjinTestCase {

	private GameFailActivity fail;

	/**
	 * Reads the shown text of a view on the launched screen, so fail must already be set by
	 * launch.
	 */
	private String text(int id) {
		return ((TextView) fail.findViewById(id)).getText().toString();
	}

	/**
	 * Buttons are found by position, not by id: the content frame's first child is the layout
	 * root, its third child holds the buttons, and button indexes among them. Returns the next
	 * activity started since the last check, or null if the click started none.
	 */
	private Intent press(int button) {
		ViewGroup root = (ViewGroup) ((ViewGroup) fail.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(2)).getChildAt(button).performClick();
		return shadowOf(fail).getNextStartedActivity();
	}

	@Test
	public void showsTheSummaryFromItsExtrasAndItsButtonsLeadOn() {
		Intent i = new Intent(app, GameFailActivity.class).putExtra("paiming", "第7名").putExtra("chenghao", "秀才")
				.putExtra("img", R.drawable.ic_launcher).putExtra("jifen", 35).putExtra("jibie", "童生").putExtra("name", "落第者");
		fail = launch(GameFailActivity.class, i);
		assertEquals("第7名", text(R.id.user_order));
		assertEquals("秀才", text(R.id.user_epithet));
		assertEquals("落第者，您好！", text(R.id.nihao));
		assertEquals("称号:秀才", text(R.id.chenghao));
		assertEquals("目前排名：第7名", text(R.id.paiming));
		assertEquals("科考级别：童生", text(R.id.jibie));
		// The score 35 is laid out vertically, one character per line, after the label characters.
		assertEquals("积\n分\n：\n3\n5", text(R.id.jifen));

		// Button 1 opens the poem list and leaves this screen running.
		assertEquals(PoemListActivity.class.getName(), press(1).getComponent().getClassName());
		assertFalse(fail.isFinishing());
		press(3);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is examined, which is the one the upload button just sent.
		Intent upload = sent.get(sent.size() - 1);
		assertEquals(WenjinService.RECEIVER_USER_ACTION, upload.getAction());
		assertEquals("intent:user#user_commit", upload.getDataString());
		// the service's answer
		app.sendBroadcast(new Intent(WenjinService.SEND_USER_UPDATE).putExtra("from", upload.getDataString())
				.putExtra("result", true));
		// The reply is handled on the main looper, so the looper must run before the toast and the
		// next activity can be seen.
		ShadowLooper.idleMainLooper();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals(RankTopActivity.class.getName(), shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
		// Button 2 returns to the hall with FLAG_ACTIVITY_CLEAR_TOP as its only flag and finishes
		// this screen; button 0 goes home with the same flag.
		Intent hall = press(2);
		assertEquals(GameHallActivity.class.getName(), hall.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, hall.getFlags());
		assertTrue(fail.isFinishing());
		Intent home = press(0);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}
}
