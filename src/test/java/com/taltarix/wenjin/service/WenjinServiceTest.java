package com.taltarix.wenjin.service;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.GridView;

import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class WenjinServiceTest extends WenjinTestCase {

	@Test
	public void switchingTheReminderOffCancelsTheAlarm() throws Exception {
		SettingActivity.System.loadDefault(app);
		Robolectric.buildService(WenjinService.class).create();
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor(() -> alarms.getNextScheduledAlarm() != null);
		SettingActivity setting = launch(SettingActivity.class);
		GridView grid = (GridView) setting.findViewById(R.id.grid);
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		waitFor(() -> alarms.getNextScheduledAlarm() == null);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
