/*
 * Two-axis touch pad that draws a button image at the touched spot and reports its position as X
 * and Y on one shared min..max range. Touch events update px and py on the UI thread and then go
 * to the listener. GetValue reads the same fields at any time and builds a fresh Value from them.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-axis micro-stick: X runs from min at the left to max at the right, Y from min at the top to
 * max at the bottom. The button springs back to the centre when let go.
 */
public class ElralioScrollBar extends View {

	public interface OnScrollTouchListener {
		boolean onTouch(View v, MotionEvent event);
	}

	public static class Value {
		public int X, Y;
	}

	private final int w, h;
	/**
	 * These stay zero until setButtonImage runs; a touch then maps over the whole view and nothing
	 * is drawn.
	 */
	private int bw, bh;
	private Drawable button;
	/**
	 * Both axes share this one range.
	 */
	private int min = 0, max = 100;
	/** Button position on each axis, 0 at min, 1 at max */
	private volatile float px = 0.5f, py = 0.5f;
	private OnScrollTouchListener listener;

	public ElralioScrollBar(Context context, int width, int height) {
		super(context);
		w = width;
		h = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(w, h);
	}

	public void setButtonImage(int resId, int width, int height) {
		button = getResources().getDrawable(resId);
		bw = width;
		bh = height;
		postInvalidate();
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setOnScrollTouchListener(OnScrollTouchListener listener) {
		this.listener = listener;
	}

	public Value GetValue() {
		Value v = new Value();
		// With min 1000, max 2000 and px 0.25, X is 1250.
		v.X = Math.round(min + px * (max - min));
		v.Y = Math.round(min + py * (max - min));
		return v;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (button == null)
			return;
		// The button travels over the view size minus its own size, so it always stays fully
		// inside the view.
		int x = (int) (px * (w - bw)), y = (int) (py * (h - bh));
		button.setBounds(x, y, x + bw, y + bh);
		button.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Release and cancel recentre the button before the listener runs, so on lift GetValue
		// gives the middle of the range.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			px = py = 0.5f;
		} else {
			// The touch point is the button's centre, clamped: in a pad 200 px wide with a 50 px
			// button, x 25 gives 0, x 100 gives 0.5 and x 175 gives 1.
			px = Math.max(0, Math.min(1, (event.getX() - bw / 2f) / (w - bw)));
			py = Math.max(0, Math.min(1, (event.getY() - bh / 2f) / (h - bh)));
		}
		invalidate();
		if (listener != null)
			listener.onTouch(this, event);
		return true;
	}
}
