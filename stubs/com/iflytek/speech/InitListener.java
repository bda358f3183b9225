/*
 * Stand-in for the speech engine's InitListener (com.iflytek.speech): told when a module is ready
 * (code 0) or not.
 */
package com.iflytek.speech;

public interface InitListener {
	void onInit(ISpeechModule module, int code);
}
