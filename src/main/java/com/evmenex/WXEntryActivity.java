/*
 * Handles WeChat share SDK callbacks. A get-message request from WeChat opens MainActivity, while
 * a show-message request is logged and its media object is checked for an app-extend payload.
 */
package com.evmenex;

import android.content.Intent;
import android.util.Log;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.taltarix.wenjin.MainActivity;

/**
 * @describe 微信回调实现类
 * 
 */
public class WXEntryActivity extends WechatHandlerActivity {

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		// A new MainActivity is started from this callback activity, so WeChat's request lands the
		// user on the app's main screen.
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		Log.e("xxxxx", "回调笑嘻嘻笑嘻嘻笑嘻嘻");
		// The casts happen only when every check passes; a null message, null media object or
		// other media type is ignored.
		if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
		}
	}

}
