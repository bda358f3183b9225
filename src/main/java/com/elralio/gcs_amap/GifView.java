/*
 * Decodes a raw resource into a Movie and redraws it continuously, choosing the frame from the
 * time since the first draw. setMovieResource resets that clock and requests a new layout, because
 * the measured size comes from the movie's own dimensions.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF from res/raw in a loop; shows nothing when it cannot be decoded.
 */
public class GifView extends View {

	private Movie movie;
	private long start;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int rawId) {
		// The view is drawn on a software layer for Movie.draw.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		movie = Movie.decodeStream(getResources().openRawResource(rawId));
		start = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(movie == null ? 0 : movie.width(), widthMeasureSpec),
				resolveSize(movie == null ? 0 : movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null)
			return;
		long now = SystemClock.uptimeMillis();
		// A start of 0 means not started, so playback begins at the first draw after
		// setMovieResource.
		if (start == 0)
			start = now;
		int duration = movie.duration();
		// A zero duration stays at time 0 and avoids a modulo by zero; 2500 ms into a 1000 ms
		// movie gives frame time 500.
		movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
		movie.draw(canvas, 0, 0);
		// Invalidating at the end of each draw schedules the next frame, so the view keeps
		// redrawing for as long as it is drawn.
		invalidate();
	}
}
