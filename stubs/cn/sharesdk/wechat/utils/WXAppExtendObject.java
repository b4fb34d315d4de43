// Stand-in for the WeChat SDK's app-extend media object (an outside SDK that no registry serves).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
}
