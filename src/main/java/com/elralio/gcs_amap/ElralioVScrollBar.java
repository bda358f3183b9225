/*
 * Vertical ElralioBar that passes every touch event, after the button has moved, to the one
 * listener set through setOnScrollVTouchListener. Without a listener a touch only moves the
 * button.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical bar (altitude, gimbal pitch): min at the bottom, max at the top.
 */
public class ElralioVScrollBar extends ElralioBar {

	public interface OnScrollVTouchListener {
		boolean onTouch(View v, MotionEvent event);
	}

	private OnScrollVTouchListener listener;

	public ElralioVScrollBar(Context context, int width, int height) {
		super(context, width, height, true);
	}

	public void setOnScrollVTouchListener(OnScrollVTouchListener listener) {
		this.listener = listener;
	}

	@Override
	void onBarTouch(MotionEvent event) {
		// The listener's boolean is ignored; the bar always consumes the event.
		if (listener != null)
			listener.onTouch(this, event);
	}
}
