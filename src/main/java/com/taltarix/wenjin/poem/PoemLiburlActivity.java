/*
 * Shows the page at the launching intent's data URL in a full-screen WebView; the plain
 * WebViewClient keeps followed links inside that view.
 */
package com.taltarix.wenjin.poem;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltarix.wenjin.BaseActivity;

/**
 * 在线图书馆：在WebView中打开诗词的图书馆页面
 */
public class PoemLiburlActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getDataString());
	}
}
