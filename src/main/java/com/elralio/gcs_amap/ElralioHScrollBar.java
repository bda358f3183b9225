/*
 * Horizontal ElralioBar that passes every touch event, after the button has moved, to the one
 * listener set through setOnScrollHTouchListener. Without a listener a touch only moves the
 * button.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar (yaw, gimbal roll): min at the left, max at the right.
 */
public class ElralioHScrollBar extends ElralioBar {

	public interface OnScrollHTouchListener {
		boolean onTouch(View v, MotionEvent event);
	}

	private OnScrollHTouchListener listener;

	public ElralioHScrollBar(Context context, int width, int height) {
		super(context, width, height, false);
	}

	public void setOnScrollHTouchListener(OnScrollHTouchListener listener) {
		this.listener = listener;
	}

	@Override
	void onBarTouch(MotionEvent event) {
		// The listener's boolean is ignored; the bar always consumes the event.
		if (listener != null)
			listener.onTouch(this, event);
	}
}
