package com.taltarix.wenjin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltarix.wenjin.service.WenjinService;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): plays the phone's part. With the server stand-in up and
 * wenjin.host pointing at it (WenjinTestRunner), it launches StartActivity, starts the screen it
 * opens and runs the WenjinService it starts, printing the screen and its texts; then it launches
 * StartActivity again, as the next start of the phone would. Not part of the test run.
 */
public class PhoneHost extends WenjinTestCase {

	public static void main(String[] args) {
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		boolean ok = core.run(Request.method(PhoneHost.class, "startTwice")).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void startTwice() throws Exception {
		start("第一次启动");
		final PhonePreference phone = PhonePreference.getInstance(app);
		waitFor(() -> phone.getPID() != null);
		System.out.println("服务：WenjinService 已运行，设备已在服务器登记（" + phone.getPID() + "）");
		start("第二次启动");
	}

	private void start(String title) throws Exception {
		System.out.println("== " + title + " ==");
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent service = shadowOf(start).getNextStartedService();
		if (service != null) {
			Robolectric.buildService(WenjinService.class, service).create().startCommand(0, 1);
		}
		Intent next = shadowOf(start).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("界面：" + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("对话框：");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " "));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
