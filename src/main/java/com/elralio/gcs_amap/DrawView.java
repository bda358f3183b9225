/*
 * A custom view that collects coloured points through toDraw and repaints them all each time
 * onDraw runs. Each point is drawn as a small circle of radius 5, and the newest point gets an
 * extra circle of radius 15 in the same colour.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {

	public float currentX = 40;
	public float currentY = 50;
	Canvas canvas;
	Paint p = new Paint();
	Paint lastP = new Paint();
	int c;

	public DrawView(Context context) {
		super(context);
		lastP.setColor(Color.YELLOW);
	}

	
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public List<XandY> getXys() {
		return xys;
	}

	public void setXys(List<XandY> xys) {
		this.xys = xys;
	}

	/**
	 * Points in the order they were added. setXys can replace the list; a null list would make
	 * onDraw throw on size().
	 */
	public List<XandY> xys = new ArrayList<XandY>();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;
		int size = xys.size();
		int j=0;
		// 每个点画小圆，最后一个点再画一个大圆
		for (XandY xy : xys) {
			++j;
			p.setColor(xy.getC());
			canvas.drawCircle(xy.getX(), xy.getY(), 5, p);
			// j counts from 1, so only the final point (j == size) gets the radius-15 circle.
			if(j==size)
				canvas.drawCircle(xy.getX(), xy.getY(), 15, p);
		}
		
	}
	
	/**
	 * Appends the point and calls invalidate(), so the redraw happens later on the UI thread.
	 * Points are never removed here.
	 */
	public void toDraw(int x, int y, int c) {
		this.c = c;
		xys.add(new XandY(x, y,c));
		invalidate();
	}

	/**
	 * Holds a point's pixel position and ARGB colour.
	 */
	private class XandY {
		private int c;
		private int x;
		private int y;

		public XandY(int x, int y,int c) {
			this.c = c;
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getC() {
			return c;
		}

		public void setC(int c) {
			this.c = c;
		}

	}
}
