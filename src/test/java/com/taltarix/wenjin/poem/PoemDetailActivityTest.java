/*
 * Covers the poem detail screen on the copied database. It checks opening by id and list type, the
 * poem rows with pinyin, and the note pages. It checks the menu's favourite, library, share and
 * game actions, and stepping between poems. It also checks the recitation audio with its call
 * handling and download failures. The static helpers click, step and title are reused by the list
 * and favourite tests. The audio tests read the private medPlayer and nativeUrl fields by
 * reflection. The server and the response cache are changed only inside try blocks and restored in
 * finally.
 */
package com.taltarix.wenjin.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.SharePage;

import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.WenjinTestRunner;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.GameHallActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PoemDetailActivityTest extends WenjinTestCase {

	@Before
	public void poems() throws Exception {
		copyDatabase();
	}

	/**
	 * Opens a poem by id with no list type and returns before the rows have loaded.
	 */
	private PoemDetailActivity open(long id) {
		Intent i = new Intent(app, PoemDetailActivity.class);
		i.putExtra("id", id);
		return launch(PoemDetailActivity.class, i);
	}

	/**
	 * Reads the private player field, which is null until a recitation has been fetched.
	 */
	private static MediaPlayer player(PoemDetailActivity detail) throws Exception {
		Field f = PoemDetailActivity.class.getDeclaredField("medPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(detail);
	}

	@Test
	public void aRingingCallPausesTheRecitation() throws Exception {
		final PoemDetailActivity detail = open(1);
		// The audio button is clicked only once the poem list view exists.
		waitFor(() -> detail.findViewById(R.id.all_poem) != null);
		detail.findViewById(R.id.menu_audio).performClick();
		waitFor(() -> player(detail) != null && player(detail).isPlaying());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Two rounds show that pausing on ringing and resuming on idle happen again after the
		// first call, not just once.
		for (int call = 0; call < 2; call++) {
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertFalse(player(detail).isPlaying());
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertTrue(player(detail).isPlaying());
		}
	}

	/**
	 * Opens a poem within the given list type and waits until the first row, the title, has
	 * loaded.
	 */
	private PoemDetailActivity open(long id, int type) throws Exception {
		Intent i = new Intent(app, PoemDetailActivity.class);
		i.putExtra("id", id);
		i.putExtra("type", type);
		PoemDetailActivity detail = launch(PoemDetailActivity.class, i);
		waitFor(() -> title(detail) != null);
		return detail;
	}

	/**
	 * Returns null while no adapter is set, which the waits treat as not ready yet.
	 */
	static String title(Activity detail) {
		Adapter a = ((AdapterView<?>) detail.findViewById(R.id.all_poem)).getAdapter();
		return a == null ? null : (String) a.getItem(0);
	}

	/** Clicks the shown view with this text (the layouts give the buttons no ids). */
	static void click(Activity a, String text) {
		// findViewsWithText matches case-insensitively and by substring, so the first match is
		// clicked; it throws if no view shows the text.
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Steps with the named button and waits for the poem of that title. */
	static void step(Activity detail, String button, String title) throws Exception {
		click(detail, button);
		waitFor(() -> title.equals(title(detail)));
	}

	/**
	 * Row 1 is the title's pinyin. Hiding pinyin makes its text transparent rather than removing
	 * the row, which keeps the row positions fixed.
	 */
	private static int pinyinColor(ListView poem) {
		return ((TextView) poem.getAdapter().getView(1, null, poem)).getCurrentTextColor();
	}

	@Test
	public void showsThePoemWithPinyinAndItsNotePages() throws Exception {
		// a poem may come with no recommended lines
		SQLHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE poem_info SET comLines = '[]' WHERE _id = 2");
		PoemDetailActivity detail = open(1, 1);
		ListView poem = (ListView) detail.findViewById(R.id.all_poem);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			rows.append(poem.getAdapter().getItem(i)).append('|');
		}
		// Rows alternate text and pinyin: the title, the author line, then the first verse, each
		// followed by its pinyin.
		assertEquals("静夜思|jìng yè sī|--(唐) 李白|táng lǐ bái\n\t|床前明月光，|chuáng qián míng yuè guāng|", rows.toString());
		assertEquals(Color.BLACK, pinyinColor(poem));
		click(detail, "菜单");
		detail.findViewById(R.id.menu_pho).performClick();
		assertEquals(Color.TRANSPARENT, pinyinColor(poem));
		// The hidden-pinyin setting carries over to a newly opened poem, including one with no
		// recommended lines.
		assertEquals(Color.TRANSPARENT, pinyinColor((ListView) open(2, 1).findViewById(R.id.all_poem)));

		View left = detail.findViewById(R.id.page_left), right = detail.findViewById(R.id.page_right);
		// 赏析 shows the left page and hides the right one, and 原文 switches back.
		click(detail, "赏析");
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		Adapter note = ((AdapterView<?>) detail.findViewById(R.id.poem_note_auth_recom)).getAdapter();
		// The note items are the recommended lines, then the source heading in vertical brackets,
		// then the background text.
		assertEquals("举头望明月，\n低头思故乡。\n\t", note.getItem(0));
		assertTrue(note.getItem(1).toString().contains("︵唐︶李白︽静夜思︾"));
		assertTrue(note.getItem(2).toString().startsWith("李白客居他乡时所作"));
		click(detail, "原文");
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	@Test
	public void menuKeepsFavouritesOpensLibraryShareAndGame() throws Exception {
		// A RECOMMEND_SERVER of 1 makes poem 1 today's pick, so the today marker shows until the
		// test steps to another poem.
		app.getSharedPreferences("service", 0).edit().putLong("RECOMMEND_SERVER", 1).commit();
		PoemDetailActivity detail = open(1, 1);
		View today = detail.findViewById(R.id.today_recommend), menu = detail.findViewById(R.id.menu_area);
		assertEquals(View.VISIBLE, today.getVisibility());
		click(detail, "菜单");
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The favourite button toggles: the first press adds poem 1 and the second removes it.
		detail.findViewById(R.id.menu_fav).performClick();
		assertTrue(SQLHelper.getInstance(app).isAddToFavourite(1));
		detail.findViewById(R.id.menu_fav).performClick();
		assertFalse(SQLHelper.getInstance(app).isAddToFavourite(1));
		click(detail, "图书馆");
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(PoemLiburlActivity.class.getName(), next.getComponent().getClassName());
		WebView web = (WebView) ((ViewGroup) launch(PoemLiburlActivity.class, next).findViewById(android.R.id.content)).getChildAt(0);
		// The library page loads a URL built from the poem id.
		assertEquals("http://www.library.example/poem/1", shadowOf(web).getLastLoadedUrl());
		click(detail, "分享");
		next = shadowOf(detail).getNextStartedActivity();
		assertEquals(SharePage.class.getName(), next.getComponent().getClassName());
		assertEquals("静夜思", next.getStringExtra("title"));
		assertEquals("举头望明月，低头思故乡。", next.getStringExtra("text"));
		click(detail, "收起");
		assertEquals(View.GONE, menu.getVisibility());
		click(detail, "菜单");
		// Back with the menu open only closes the menu and does not finish the screen.
		detail.onBackPressed();
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(detail.isFinishing());
		click(detail, "游戏");
		next = shadowOf(detail).getNextStartedActivity();
		assertEquals(GameHallActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		step(detail, "下一首", "登鹳雀楼");
		assertEquals(View.GONE, today.getVisibility());
	}

	@Test
	public void previousAndNextWrapAtTheEndsOfTheLabel() throws Exception {
		// Poem 17 sits at an end of label 2, so one step forward wraps to 出塞 and two steps back
		// cross the same end the other way to 从军行.
		PoemDetailActivity detail = open(17, 2);
		step(detail, "下一首", "出塞");
		step(detail, "上一首", "使至塞上");
		step(detail, "上一首", "从军行");
	}

	/** Answers every HTTP request with a 200 whose body breaks off after 100 bytes. */
	private static final ResponseCache DROPPING = new ResponseCache() {
		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			return new CacheResponse() {
				@Override
				public Map<String, List<String>> getHeaders() {
					Map<String, List<String>> h = new HashMap<>();
					h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
					// The declared length of 4044 exceeds the 100 bytes the body delivers before
					// it fails.
					h.put("Content-Length", Collections.singletonList("4044"));
					return h;
				}

				@Override
				public InputStream getBody() {
					// The second stream throws on its first read, so a reader gets 100 zero bytes
					// and then an IOException.
					return new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
						@Override
						public int read() throws IOException {
							throw new IOException("connection reset");
						}
					});
				}
			};
		}

		@Override
		public CacheRequest put(URI uri, URLConnection conn) {
			// Returning null means nothing is written to the cache.
			return null;
		}
	};

	@Test
	public void theBellPlaysAndPausesTheRecitation() throws Exception {
		PoemDetailActivity detail = open(1, 1);
		View bell = detail.findViewById(R.id.menu_audio);
		// With this default cache, each URLConnection request is answered by DROPPING, so the
		// recording download breaks off partway.
		ResponseCache.setDefault(DROPPING);
		try {
			bell.performClick();
			waitFor(() -> "音频获取失败...".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Reset in finally so that requests reach the server again even if the wait times out.
			ResponseCache.setDefault(null);
		}
		// the next tap fetches the whole recording (the stand-in's is 4044 bytes) and plays it
		bell.performClick();
		waitFor(() -> player(detail) != null && player(detail).isPlaying());
		Field f = PoemDetailActivity.class.getDeclaredField("nativeUrl");
		f.setAccessible(true);
		// The recording is stored at nativeUrl with all 4044 bytes.
		assertEquals(4044, new File((String) f.get(detail)).length());
		// Later taps toggle the same player between paused and playing.
		bell.performClick();
		assertFalse(player(detail).isPlaying());
		bell.performClick();
		assertTrue(player(detail).isPlaying());
	}

	@Test
	public void noRecitationOrLibraryOrServerIsToldOrIgnored() throws Exception {
		// Poem 2 has no recitation and no library page, so the audio button only toasts and the
		// library button starts nothing.
		PoemDetailActivity detail = open(2, 1);
		detail.findViewById(R.id.menu_audio).performClick();
		assertEquals("该诗词无朗诵", ShadowToast.getTextOfLatestToast());
		click(detail, "菜单");
		click(detail, "图书馆");
		assertNull(shadowOf(detail).getNextStartedActivity());
		step(detail, "上一首", "静夜思");
		// With the server stopped, fetching poem 1's recitation fails with the download toast.
		WenjinTestRunner.stopServer();
		try {
			detail.findViewById(R.id.menu_audio).performClick();
			waitFor(() -> "音频获取失败...".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			WenjinTestRunner.startServer();
		}
	}

	@Test
	@Config(qualifiers = "h200dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theNotesOpenOnAShortScreen() throws Exception {
		// the note pages are then lower than one line of text below their top padding
		PoemDetailActivity detail = open(1, 1);
		click(detail, "赏析");
		ShadowLooper.idleMainLooper();
		// Even at 200dp high, the note list lays out exactly one child.
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.poem_note_auth_recom)).getChildCount());
	}
}
