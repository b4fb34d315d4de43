package com.taltarix.wenjin.poem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenjinTestCase;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class PoemDetailActivityTest extends WenjinTestCase {

	@Before
	public void poems() throws Exception {
		copyDatabase();
	}

	private PoemDetailActivity open(long id) {
		Intent i = new Intent(app, PoemDetailActivity.class);
		i.putExtra("id", id);
		return launch(PoemDetailActivity.class, i);
	}

	private static MediaPlayer player(PoemDetailActivity detail) throws Exception {
		Field f = PoemDetailActivity.class.getDeclaredField("medPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(detail);
	}

	@Test
	public void aRingingCallPausesTheRecitation() throws Exception {
		final PoemDetailActivity detail = open(1);
		waitFor(() -> detail.findViewById(R.id.all_poem) != null);
		detail.findViewById(R.id.menu_audio).performClick();
		waitFor(() -> player(detail) != null && player(detail).isPlaying());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		for (int call = 0; call < 2; call++) {
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertFalse(player(detail).isPlaying());
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertTrue(player(detail).isPlaying());
		}
	}
}
