// Stand-in for ShareSDK's entry point (an outside share SDK that no registry serves).
// Sharing goes through Android's own chooser (see SharePage), so there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
