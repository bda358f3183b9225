/*
 * Stand-in for the speech engine's SpeechSynthesizer (com.iflytek.speech), whose engine is a
 * separate app: it writes each text to speak to the log under the tag "Speech", so a run can read
 * what the app says, and reports begin and completion to the listener.
 */
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer implements ISpeechModule {
	public static final String TAG = "Speech";

	private final Map<String, String> parameters = new HashMap<String, String>();

	public SpeechSynthesizer(Context context, final InitListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInit(SpeechSynthesizer.this, 0);
			}
		});
	}

	/**
	 * No audio plays, and both callbacks run before this returns, whereas the engine reports them
	 * as the speech plays.
	 */
	public void startSpeaking(String text, SynthesizerListener listener) {
		Log.i(TAG, text);
		listener.onSpeakBegin();
		listener.onCompleted(0);
	}

	public void stopSpeaking(SynthesizerListener listener) {
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public void destory() {
	}
}
