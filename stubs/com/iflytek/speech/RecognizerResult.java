// Stand-in for iFlytek's speech recognition result (a device speech service, not rebuilt).
package com.iflytek.speech;

public class RecognizerResult {

	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
