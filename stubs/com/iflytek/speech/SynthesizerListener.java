/*
 * Stand-in for the speech engine's SynthesizerListener (com.iflytek.speech), with its Stub that
 * callers extend.
 */
package com.iflytek.speech;

public interface SynthesizerListener {
	void onSpeakBegin();

	void onSpeakPaused();

	void onSpeakResumed();

	void onBufferProgress(int percent);

	void onSpeakProgress(int percent);

	void onCompleted(int error);

	abstract class Stub implements SynthesizerListener {
	}
}
