/*
 * Drives the name dialog, opened from the game hall's top-right button, against the test server
 * with the background service running. The tests register a new name, refuse empty or taken names,
 * and log in with or delete saved names. Each test checks the current user on the application, the
 * saved score-rank text or the hall's labels.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarix.wenjin.PhonePreference;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.net.Constant;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class CreateNameDialogTest extends WenjinTestCase {

	private GameHallActivity hall;

	@Before
	public void startService() throws Exception {
		// runService waits until the device has a PID, which the taken-name test sends to the
		// server.
		runService();
		hall = launch(GameHallActivity.class);
	}

	private CreateNameDialog open() {
		hall.findViewById(R.id.right_top).performClick();
		return (CreateNameDialog) ShadowDialog.getLatestDialog();
	}

	private static void enter(CreateNameDialog dialog, String name) {
		((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
		dialog.findViewById(R.id.ok_btn).performClick();
	}

	private User user() {
		return ((WenJinApplication) app).getCurrentUser();
	}

	@Test
	public void aNewNameRegistersWithTheServer() throws Exception {
		open().findViewById(R.id.cancel_btn).performClick();
		final CreateNameDialog dialog = open();
		enter(dialog, "丙新名");
		waitFor(() -> !dialog.isShowing());
		assertEquals("丙新名", user().getName());
		// A newly registered name is saved with score 0 and the rank the server gave, joined with
		// a dash.
		assertEquals("0-" + user().getRank(), RankPreference.instance(app).getScoreRank("丙新名"));
		// The welcome label puts each character of the name on its own line after the prefix.
		assertEquals("欢迎：丙\n新\n名\n", ((TextView) hall.findViewById(R.id.welcome)).getText().toString());
	}

	@Test
	public void anEmptyOrTakenNameIsRefused() throws Exception {
		// The name is registered with the server directly first, so the dialog's attempt finds it
		// taken.
		new URL(Constant.REGIST_USER + "name=" + URLEncoder.encode("丙旧名", "UTF-8") + "&pid="
				+ PhonePreference.getInstance(app).getPID()).openStream().close();
		CreateNameDialog dialog = open();
		// A single space is refused with an error set on the field, and the dialog stays open for
		// the next try.
		enter(dialog, " ");
		assertEquals("请输入名字！", ((EditText) dialog.findViewById(android.R.id.edit)).getError().toString());
		enter(dialog, "丙旧名");
		waitFor(() -> "该名字已被使用，请换一个".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		assertNull(user());
	}

	@Test
	public void aSavedNameLogsInAndALongPressDeletesOne() throws Exception {
		// Two saved names give the list two rows; their order is not assumed, so the test reads
		// which name comes first and deletes that one.
		RankPreference.instance(app).setScoreRank("丙存一", 120, "第9名");
		RankPreference.instance(app).setScoreRank("丙存二", 5, "第10名");
		final CreateNameDialog dialog = open();
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		String gone = (String) list.getAdapter().getItem(0);
		String kept = (String) list.getAdapter().getItem(1);
		// Row 1 is clicked first, and after row 0 is deleted, OK logs in as row 1's name.
		list.performItemClick(null, 1, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// After the long press, the delete button on a fresh view of row 0 is clicked and the
		// alert's positive button confirms it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the deletion's toast and list update happen before they are
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("", RankPreference.instance(app).getScoreRank(gone));
		assertEquals(1, list.getAdapter().getCount());
		dialog.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> !dialog.isShowing());
		assertEquals(kept, user().getName());
		// The hall's score label shows the score saved with the kept name, 120 or 5.
		assertEquals(kept.equals("丙存一") ? "120" : "5", ((TextView) hall.findViewById(R.id.user_score)).getText().toString());
	}
}
