/*
 * A dialog that tells the user a new version exists. It shows the version in the title and the log
 * text in the body. Confirm opens the result string as a URI with ACTION_VIEW when the network is
 * available, then dismisses. Cancel only dismisses.
 */
package com.taltarix.wenjin.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarix.wenjin.R;

public class LoginUpdateDialog extends Dialog implements View.OnClickListener{

	
	private Context context;
	private TextView tvLogin,tvTitle;
	private Button ibConfirm,ibCancel;
	private String result,version,log;
	public LoginUpdateDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	public LoginUpdateDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	public LoginUpdateDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Only this constructor sets result, log and version; the others leave them null.
	 */
	public LoginUpdateDialog(Context context, int theme,String result,String log,String version){
		super(context, theme);
		this.context = context;
		this.result = result;
		this.version = version;
		this.log = log;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_update_dialog);
		ibConfirm = (Button) findViewById(R.id.ib_login_update_confirm);
		ibCancel = (Button) findViewById(R.id.ib_login_update_cancle);
		ibCancel.setOnClickListener(this);
		ibConfirm.setOnClickListener(this);
		tvLogin = (TextView) findViewById(R.id.tv_login_update);
		tvLogin.setText(log);
		tvTitle = (TextView) findViewById(R.id.tv_login_title);
		// The version is shown after a "v" prefix, so "2.1" appears as "最新版本v2.1".
		tvTitle.setText("最新版本v"+version);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_login_update_cancle:
			this.dismiss();
			break;
		case R.id.ib_login_update_confirm:
			// With no network, a toast is shown and the dialog stays open so the user can retry.
			if(!NetUtil.isNetAvaliable(context)){
				Toast.makeText(context, "无网络,请检查您的网络情况！", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The result string is used as the address to open, so it must be a URI that some
			// installed app can view.
			i.setData(Uri.parse(result));
			context.startActivity(i);
			this.dismiss();
			break;
			default:
				break;
		}
		
	}
	
}
