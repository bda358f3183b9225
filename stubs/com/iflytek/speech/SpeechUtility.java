/*
 * Stand-in for the speech engine's SpeechUtility (com.iflytek.speech): the link to the engine app,
 * here only keeping the app id.
 */
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;
	private String appid;

	public static synchronized SpeechUtility getUtility(Context context) {
		if (utility == null)
			utility = new SpeechUtility();
		return utility;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}
}
