package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.ui.RecognizerDialog;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.beans.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GameActivityTest extends WenjinTestCase {

	@Before
	public void player() throws Exception {
		copyDatabase();
		((WenJinApplication) app).setUser(new User("李白", "第4名", 0));
	}

	private GameActivity play(int type, int grade) {
		Intent i = new Intent(app, GameActivity.class);
		i.putExtra("type", type);
		i.putExtra("grade", grade);
		return launch(GameActivity.class, i);
	}

	@Test
	public void voiceGameIsPlayedThroughTheRecognizer() {
		GameActivity game = play(GameHallActivity.GAME_RB, 0);
		GridView grid = (GridView) game.findViewById(R.id.grid);
		String hidden = null;
		for (int i = 0; i < 6; i++) {
			TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
			if (cell.getCurrentTextColor() == Color.TRANSPARENT) {
				hidden = cell.getText().toString();
			}
		}
		game.findViewById(R.id.speakerVoice).performClick();
		RecognizerDialog dialog = (RecognizerDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("我说：" + hidden);
		dialog.findViewById(android.R.id.button1).performClick();
		assertEquals("恭喜您，答对了！", ((TextView) game.findViewById(R.id.game_msg)).getText().toString());
	}
}
