// Stand-in for ShareSDK's one-key share page (an outside share SDK that no registry serves):
// it hands the extras title, titleUrl, text, comment and imageUrl on to Android's own share
// chooser (ACTION_SEND) and finishes.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SharePage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtras(in);
		send.putExtra(Intent.EXTRA_SUBJECT, in.getStringExtra("title"));
		send.putExtra(Intent.EXTRA_TEXT, in.getStringExtra("text") + " " + in.getStringExtra("titleUrl"));
		startActivity(Intent.createChooser(send, "分享"));
		finish();
	}
}
