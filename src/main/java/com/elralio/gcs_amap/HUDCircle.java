/*
 * Draws an attitude indicator inside a circle fitted to the view's fixed size. newFlightData
 * stores roll, pitch and yaw and posts a redraw, so it may be called off the UI thread; onDraw
 * reads only roll and pitch. setGroundARGB changes the ground colour in the same way.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round attitude indicator: the horizon turns with roll and moves with pitch (45 degrees move it
 * by the radius); ground below it, sky above.
 */
public class HUDCircle extends View {

	/** Degrees, read by follow-me */
	public float yaw;
	private float roll, pitch;
	private int ground = Color.rgb(126, 191, 203);
	private final int w, h;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public HUDCircle(Context context, AttributeSet attrs, int width, int height) {
		super(context, attrs);
		w = width;
		h = height;
		paint.setStrokeWidth(3);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(w, h);
	}

	/** Attitude in degrees */
	public void newFlightData(float roll, float pitch, float yaw) {
		this.roll = roll;
		this.pitch = pitch;
		this.yaw = yaw;
		postInvalidate();
	}

	public void setGroundARGB(int a, int r, int g, int b) {
		ground = Color.argb(a, r, g, b);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
		// save and restore bracket the clip and the rotation, so the aircraft mark drawn after
		// them stays upright and is not clipped to the circle.
		canvas.save();
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.clipPath(clip);
		canvas.drawColor(Color.rgb(20, 40, 70));
		// Rotating the canvas by -roll turns the horizon opposite to the aircraft's bank.
		canvas.rotate(-roll, cx, cy);
		// Positive pitch moves the horizon down; with r 100, a pitch of 22.5 puts it 50 px below
		// the centre.
		float horizon = cy + pitch * r / 45f;
		paint.setColor(ground);
		// The rectangle reaches 2r to each side and 3r below the centre, so the rotated ground
		// still covers the circle.
		canvas.drawRect(cx - 2 * r, horizon, cx + 2 * r, cy + 3 * r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawLine(cx - 2 * r, horizon, cx + 2 * r, horizon, paint);
		canvas.restore();
		// fixed aircraft mark
		paint.setColor(Color.YELLOW);
		// The two wing lines leave a gap of r/3 around the centre dot.
		canvas.drawLine(cx - r / 2, cy, cx - r / 6, cy, paint);
		canvas.drawLine(cx + r / 6, cy, cx + r / 2, cy, paint);
		canvas.drawCircle(cx, cy, 4, paint);
	}
}
