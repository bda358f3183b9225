/*
 * Stand-in for the speech engine's ISpeechModule (com.iflytek.speech): a module of the engine app.
 */
package com.iflytek.speech;

public interface ISpeechModule {
	void destory();
}
