// Stand-in for iFlytek's speech recognizer dialog (a device speech service, not rebuilt):
// the spoken words are typed into a field in place of the microphone. "说完了" hands them to
// onResults(list, true) and ends the session with onEnd(null); cancelling ends with onEnd(error).
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {

	private RecognizerDialogListener listener;
	private EditText words;

	public RecognizerDialog(Context context, String params) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		words = new EditText(context);
		words.setId(android.R.id.edit);
		layout.addView(words);
		Button done = new Button(context);
		done.setId(android.R.id.button1);
		done.setText("说完了");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				results.add(new RecognizerResult(words.getText().toString()));
				listener.onResults(results, true);
				listener.onEnd(null);
			}
		});
		layout.addView(done);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onEnd(new SpeechError());
			}
		});
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}
}
