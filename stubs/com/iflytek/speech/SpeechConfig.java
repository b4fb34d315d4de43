// Stand-in for iFlytek's speech settings (a device speech service, not rebuilt).
package com.iflytek.speech;

public class SpeechConfig {

	public enum RATE {
		rate16k
	}
}
