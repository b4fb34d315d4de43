/*
 * Launch router: on the very first run it opens WelcomeActivity and clears the isFirst flag in the
 * "wenjin" preferences; otherwise it goes straight to MainActivity. It finishes itself either way,
 * and as a BaseActivity at the task root its onCreate has already started the service.
 */
package com.taltarix.wenjin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Log.e("系统时间1", System.currentTimeMillis()+"");
		SharedPreferences sp=getSharedPreferences("wenjin", MODE_PRIVATE);
		if (sp.getBoolean("isFirst", true)) {
			startActivity(new Intent(this, WelcomeActivity.class));
			sp.edit().putBoolean("isFirst", false).commit();
		}else{
			startActivity(new Intent(this, MainActivity.class));
		}
		

		Log.e("系统时间2", System.currentTimeMillis()+"");
		finish();

	}


}
