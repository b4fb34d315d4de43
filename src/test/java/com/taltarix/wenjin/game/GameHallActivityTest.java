/*
 * Exercises the game hall. Each test installs a user with a given score on the application and
 * launches the hall, then drives grade choice, game type toggles, the shake sensor, the start
 * button and the navigation buttons. The score decides which grades are enabled. The sensor events
 * and the looper time passed decide when the chosen games start. Logout clears the user, so a
 * fresh launch shows the unavailable state. The click helper here is shared with the rank list
 * test, which uploads through the same hall.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarix.wenjin.MainActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.beans.User;
import com.taltarix.wenjin.poem.PoemListActivity;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

public class GameHallActivityTest extends WenjinTestCase {

	/** Clicks the view showing this text, as the layouts bind their buttons by onClick. */
	static void click(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
	}

	/**
	 * Depth-first search from view through every descendant for the first TextView whose text
	 * equals text exactly; returns null when nothing matches, in which case click fails on the
	 * null result.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The loop condition also checks the type, so a leaf view ends the search at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Every launch uses the same name and rank and changes only the score, which decides the
	 * enabled grade buttons.
	 */
	private GameHallActivity hall(int score) {
		((WenJinApplication) app).setUser(new User("丙大厅", "第7名", score));
		return launch(GameHallActivity.class);
	}

	@Test
	public void shakingStartsTheChosenGamesAtAnUnlockedGrade() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Players that the activity creates later are captured, so the test can read the state of
		// the first one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// The accelerometer must be registered before launch so that the activity has a sensor to
		// listen to.
		sensors.addSensor(sensor);
		GameHallActivity hall = hall(400);
		// With 400 points the right bottom grade is enabled and the left bottom one is not, and
		// clicking the disabled one must not open the type chooser.
		assertTrue(hall.findViewById(R.id.right_bottom_view).isEnabled());
		assertFalse(hall.findViewById(R.id.left_bottom_view).isEnabled());
		hall.findViewById(R.id.left_bottom).performClick();
		assertFalse(hall.findViewById(R.id.test_type).isShown());
		hall.findViewById(R.id.right_bottom).performClick();
		hall.findViewById(R.id.game_type_lt).performClick();
		hall.findViewById(R.id.game_type_rt).performClick();
		// A resting reading followed by a large jump on every axis is treated as a shake. After
		// 150 ms the canister image and the sound have begun, and after a further second the game
		// has started.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, 9 }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 15, 8, 9 }).build());
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		ImageView canister = (ImageView) hall.findViewById(R.id.test_type_pc);
		assertEquals(R.drawable.prod_canister_left, shadowOf(canister.getDrawable()).getCreatedFromResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent game = shadowOf(hall).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// Both toggled types arrive combined as a bit mask in the type extra, and the chosen grade
		// arrives as 2.
		assertEquals(GameHallActivity.GAME_LT | GameHallActivity.GAME_RT, game.getIntExtra("type", 0));
		assertEquals(2, game.getIntExtra("grade", -1));
	}

	@Test
	public void withoutATypeAToastAsksForOneAndTheButtonsLeaveTheHall() {
		GameHallActivity hall = hall(0);
		hall.findViewById(R.id.right_top).performClick();
		// Clicking the same type twice toggles it off again, so starting with no type selected
		// only toasts and starts nothing.
		hall.findViewById(R.id.game_type_lb).performClick();
		hall.findViewById(R.id.game_type_lb).performClick();
		hall.findViewById(R.id.btn_start).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("请选择游戏类型", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(hall).getNextStartedActivity());
		// Back from the type chooser returns to the grade view without leaving the hall.
		click(hall, "返回");
		assertTrue(hall.findViewById(R.id.test_grade).isShown());
		assertFalse(hall.isFinishing());
		click(hall, "首页");
		assertEquals(MainActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
		click(hall, "今日");
		assertEquals(PoemListActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
		click(hall, "排行");
		assertEquals(RankTopActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
		// Logout finishes the hall and clears the application's current user. A hall launched
		// afterwards shows 不可用, and its back button finishes it.
		click(hall, "注销");
		assertTrue(hall.isFinishing());
		assertNull(((WenJinApplication) app).getCurrentUser());
		GameHallActivity again = launch(GameHallActivity.class);
		assertEquals("不可用", ((TextView) again.findViewById(R.id.user_order)).getText().toString());
		click(again, "返回");
		assertTrue(again.isFinishing());
	}
}
