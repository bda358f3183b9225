/*
 * Draws a square drawable along a fixed-size bar and maps its position to a rounded value between
 * min and max. A touch sets the position and then hands the event to the subclass through
 * onBarTouch, while SetValue moves the button from code. pos is volatile and redraws go through
 * postInvalidate, so SetValue and GetValue can be called off the UI thread.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * What the vertical and horizontal bars share: a square button that slides along the bar and
 * gives a value between min (bottom or left) and max (top or right); min may exceed max.
 */
abstract class ElralioBar extends View {

	private final int w, h;
	private final boolean vertical;
	private Drawable button;
	private float min = 0, max = 100;
	/** Button position, 0 at min, 1 at max */
	private volatile float pos = 0.5f;
	private boolean canReset;

	ElralioBar(Context context, int w, int h, boolean vertical) {
		super(context);
		this.w = w;
		this.h = h;
		this.vertical = vertical;
	}

	/** Called with each touch event once the bar has moved */
	abstract void onBarTouch(MotionEvent event);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(w, h);
	}

	public void setButtonImage(int resId) {
		button = getResources().getDrawable(resId);
		postInvalidate();
	}

	public void setMinValue(float min) {
		this.min = min;
	}

	public void setMaxValue(float max) {
		this.max = max;
	}

	/** Whether the button springs back to the centre when let go */
	public void setCanReset(boolean canReset) {
		this.canReset = canReset;
	}

	public void SetValue(int value) {
		// Values outside min..max clamp to the ends; with min 100 and max 0, value 25 gives pos
		// 0.75.
		pos = Math.max(0, Math.min(1, (value - min) / (max - min)));
		postInvalidate();
	}

	public void MoveBar(int value) {
		SetValue(value);
	}

	public int GetValue() {
		// With min 0, max 100 and pos 0.5 this gives 50; with min 100 and max 0, pos 0.75 gives
		// 25.
		return Math.round(min + pos * (max - min));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (button == null)
			return;
		// The button's side equals the bar's thickness, and it travels over the bar's length minus
		// that side.
		int size = vertical ? w : h;
		// Vertical bars invert pos so that max is at the top: pos 1 gives an offset of 0.
		int off = (int) ((vertical ? 1 - pos : pos) * ((vertical ? h : w) - size));
		if (vertical)
			button.setBounds(0, off, size, off + size);
		else
			button.setBounds(off, 0, size + off, size);
		button.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int size = vertical ? w : h;
		// The touch point is taken as the button's centre: on a horizontal bar 300 px long and 40
		// px high, x 20 gives 0 and x 280 gives 1.
		float at = ((vertical ? event.getY() : event.getX()) - size / 2f)
				/ ((vertical ? h : w) - size);
		pos = Math.max(0, Math.min(1, vertical ? 1 - at : at));
		int action = event.getAction();
		// The reset comes before onBarTouch, so on release the listener already sees the centre
		// value from GetValue.
		if (canReset && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
			pos = 0.5f;
		invalidate();
		onBarTouch(event);
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}
}
