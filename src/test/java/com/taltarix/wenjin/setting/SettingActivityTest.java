/*
 * Robolectric tests of the settings screen and of TextViewVertical. The screen's grid is driven by
 * item position: 0 to 2 open the help, version and about screens, 3 clears the recitation cache, 4
 * and 5 switch the reminder and the music, and 6 signs out. tap clicks a cell and takes the
 * activity it started, and open also checks its class and launches it. The second test measures,
 * lays out and draws a vertical text view to check its padding and its top image.
 */
package com.taltarix.wenjin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.net.Constant;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends WenjinTestCase {

	private SettingActivity setting;

	private Intent tap(int item) {
		GridView grid = (GridView) setting.findViewById(R.id.grid);
		grid.performItemClick(grid.getChildAt(item), item, item);
		// Takes the next started intent off the shadow's queue; null when the click started
		// nothing, as with items 3 to 6.
		return shadowOf(setting).getNextStartedActivity();
	}

	private <T extends Activity> T open(int item, Class<T> screen) {
		Intent i = tap(item);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return launch(screen, i);
	}

	private static String text(Activity a, int id) {
		// Vertical text has a newline after each character, for example 帮\n助\n, so newlines are
		// dropped before comparing.
		return ((TextView) a.findViewById(id)).getText().toString().replace("\n", "");
	}

	/**
	 * Native graphics gives real text measuring and real pixels, which the fit and ink checks
	 * depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingsOpenTheirPagesClearTheCacheSwitchAndSignOut() throws Exception {
		SettingActivity.System.loadDefault(app);
		((WenJinApplication) app).setUser(new User("设置者", "第9名", 0));
		// where PoemDetailActivity keeps the recitations
		File audio = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : app.getCacheDir(), app.getPackageName() + "/audio");
		audio.mkdirs();
		// One cached recitation, so the first clear has a file to delete and the second finds
		// none.
		new File(audio, "wenjinaudio1.wav").createNewFile();
		setting = launch(SettingActivity.class);
		// 开 and 关 of both toggles show whole
		GridView grid = (GridView) setting.findViewById(R.id.grid);
		for (int item = 4; item <= 5; item++) {
			assertFits((TextView) ((ViewGroup) grid.getChildAt(item)).getChildAt(1));
			assertFits((TextView) ((ViewGroup) grid.getChildAt(item)).getChildAt(2));
		}

		assertEquals(7, ((ViewPager) open(0, HelpActivity.class).findViewById(R.id.viewPager)).getAdapter().getCount());
		final VersionActivity version = open(1, VersionActivity.class);
		assertEquals("版本更新：", text(version, R.id.version_title));
		assertEquals("当前版本 1.0", text(version, R.id.version_this));
		// The newest version arrives from the server after the screen opens, so the text is waited
		// for.
		waitFor(() -> text(version, R.id.version_new).equals("最新版本 1.1"));
		version.findViewById(R.id.version_new).performClick();
		// Tapping the new version opens its download address on the server.
		assertEquals(Constant.HOST + "/wenjin/download/wenjin-1.1.apk", shadowOf(version).getNextStartedActivity().getDataString());
		open(2, AboutActivity.class);

		tap(3);
		assertEquals("清除缓存完成", ShadowToast.getTextOfLatestToast());
		assertFalse(audio.exists());
		tap(3);
		assertEquals("没有缓存文件", ShadowToast.getTextOfLatestToast());

		tap(4);
		// Both switches start on after loadDefault, so one tap each turns them off.
		tap(5);
		assertFalse(SettingActivity.System.getBoolean(app, SettingActivity.System.SET_REMIND, true));
		assertFalse(SettingActivity.System.getBoolean(app, SettingActivity.System.SET_MUSIC, true));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the music switch's notice, with data intent:set#set_music.
		assertEquals("intent:set#set_music", sent.get(sent.size() - 1).getDataString());
		// a cell that the grid recycles from another item shows and toggles its own item
		assertEquals("帮\n助\n", ((TextView) grid.getAdapter().getView(0, grid.getChildAt(1), grid)).getText().toString());
		View cell = grid.getAdapter().getView(4, grid.getChildAt(0), grid);
		// The reminder is off at this point, so clicking the reused cell must turn it back on.
		grid.performItemClick(cell, 4, 4);
		assertTrue(SettingActivity.System.getBoolean(app, SettingActivity.System.SET_REMIND, false));

		tap(6);
		// Signing out clears the current user and confirms with a toast.
		assertNull(((WenJinApplication) app).getCurrentUser());
		assertEquals("成功退出！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void verticalTextStaysInsideItsPaddingBelowItsImage() {
		TextViewVertical v = new TextViewVertical(app);
		v.setTextColor(Color.BLACK);
		v.setTextVertical("问津");
		// no height limit, as in a scroll container
		int width = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(width, free);
		int bare = v.getMeasuredHeight();
		v.setPadding(0, 10, 20, 10);
		v.measure(width, free);
		// Top and bottom padding of 10 each add 20 to the height.
		assertEquals(bare + 20, v.getMeasuredHeight());
		v.layout(0, 0, 100, v.getMeasuredHeight());
		Drawable image = app.getResources().getDrawable(R.drawable.note_top);
		v.setDrawableTop(image);
		// Setting an image has to request a new layout so the view grows to hold it.
		assertTrue(v.isLayoutRequested());
		v.measure(width, free);
		v.layout(0, 0, 100, v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(100, v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		v.draw(new Canvas(b));
		// The image starts at the top padding of 10.
		assertEquals(10, image.getBounds().top);
		// the first column shows below the image and left of the right padding
		int ink = 0;
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (b.getPixel(x, y) != 0) {
					// Right padding 20 on a width of 100 leaves columns 0 to 79 for text.
					assertTrue("ink in the right padding", x < 80);
					// Counts ink below the image's bottom edge; some must be there for the text to
					// sit under the image.
					ink += y >= image.getBounds().bottom ? 1 : 0;
				}
			}
		}
		assertTrue(ink > 0);
		v.setDrawableTop(null);
		// Removing the image has to request a layout and mark the view for redrawing.
		assertTrue(v.isLayoutRequested() && v.isDirty());
	}
}
