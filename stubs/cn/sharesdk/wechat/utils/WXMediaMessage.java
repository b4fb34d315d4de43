// Stand-in for the WeChat SDK's media message (an outside SDK that no registry serves).
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

	public Object mediaObject;
}
