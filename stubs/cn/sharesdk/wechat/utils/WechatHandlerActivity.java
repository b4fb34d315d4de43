// Stand-in for the WeChat SDK's callback activity (an outside SDK that no registry serves).
// The request comes in the starting intent: extra "request" is "get" (WeChat asks the app for a
// message) or "show" (WeChat shows one of the app's messages); extra "extInfo" marks an app-extend
// message. It calls the matching handler, then finishes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXMediaMessage msg = new WXMediaMessage();
		if (getIntent().hasExtra("extInfo")) {
			msg.mediaObject = new WXAppExtendObject();
		}
		String request = getIntent().getStringExtra("request");
		if ("get".equals(request)) {
			onGetMessageFromWXReq(msg);
		} else if ("show".equals(request)) {
			onShowMessageFromWXReq(msg);
		}
		finish();
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
