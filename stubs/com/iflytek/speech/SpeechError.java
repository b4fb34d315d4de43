// Stand-in for iFlytek's speech error (a device speech service, not rebuilt).
package com.iflytek.speech;

public class SpeechError {
}
