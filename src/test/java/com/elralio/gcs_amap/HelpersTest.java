/*
 * Tests helpers on their own, without the main screen: the matrix inverse, the two offset grids,
 * percent and unit formatting, and the value mapping of the three touch controls. Each test builds
 * its own objects. The only shared static state is Global.METRICCONVERSION, which the @After
 * method sets back to false.
 */
package com.elralio.gcs_amap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@After
	public void metric() {
		// percentAndUnits switches to feet and miles, and other tests expect metres, so the flag
		// is reset after every test.
		Global.METRICCONVERSION = false;
	}

	@Test
	public void inverseNeedsPivoting() {
		// a[0][0] is 0, so an inverse that never swaps rows would divide by zero on its first
		// pivot.
		double[][] a = { { 0, 2, 0, 1 }, { 1, 0, 0, 0 }, { 0, 0, 4, 0 }, { 0, 1, 0, 1 } };
		double[][] b = inv_matrix.inv(a);
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				// Each entry of a·b must be 1 on the diagonal and 0 elsewhere, to within 1e-12.
				double s = 0;
				for (int k = 0; k < 4; k++)
					s += a[i][k] * b[k][j];
				assertEquals(i == j ? 1 : 0, s, 1e-12);
			}
	}

	@Test
	public void offsetRoundTripAndOutsideGrid() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		ChinaOffsetMap gpsToMap = new ChinaOffsetMap(res.openRawResource(R.raw.chinaoffset));
		ChinaOffsetMap mapToGps = new ChinaOffsetMap(res.openRawResource(R.raw.antichinaoffset));
		double[] map = new double[2], gps = new double[2];
		// Arguments and results are in longitude, latitude order: map[0] is longitude and map[1]
		// latitude.
		gpsToMap.GetLonLatAfterOffset(113.329643, 23.13598, map);
		// the published offset in Guangzhou, within the coarse grid's 50 m
		assertEquals(113.3351, map[0], 0.0005);
		assertEquals(23.1334, map[1], 0.0005);
		mapToGps.GetLonLatAfterOffset(map[0], map[1], gps);
		// The reverse grid brings the point back to within 3e-5°, about 3 m.
		assertArrayEquals(new double[] { 113.329643, 23.13598 }, gps, 3e-5);

		// A point far outside China lies off the grid and is returned exactly unchanged.
		gpsToMap.GetLonLatAfterOffset(2.35, 48.85, map);
		assertArrayEquals(new double[] { 2.35, 48.85 }, map, 0);
	}

	@Test
	public void percentAndUnits() {
		// 0.7 of a 1.4 range is 50 %; values above the range clamp to 100, values below clamp to
		// 0, and a zero range gives -1.
		assertEquals(50, Global.valueToPer(0.7f, 1.4f), 1e-4);
		assertEquals(100, Global.valueToPer(2f, 1.4f), 0);
		assertEquals(0, Global.valueToPer(-0.3f, 1.4f), 0);
		assertEquals(-1, Global.valueToPer(0.5f, 0), 0);

		assertEquals("10m 18km/h", Global.getALT(10) + " " + Global.getSpeed(18));
		Global.METRICCONVERSION = true;
		// The conversions round: 10 m is 32.8 ft, shown as 33, and 18 km/h is about 11.2 mph,
		// shown as 11.
		assertEquals("33ft 33ft 11mph", Global.getALT(10) + " " + Global.getDistance(10) + " "
				+ Global.getSpeed(18));
		// One decimal is kept, and a whole value prints with no ".0".
		assertEquals("10.3 85", Global.floatToStringA(10.3f) + " " + Global.floatToStringA(85));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no meta state, so every event stands
		// alone.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void barsMapTouchesAndReset() {
		final int[] calls = { 0 };
		ElralioVScrollBar pitch = new ElralioVScrollBar(RuntimeEnvironment.getApplication(), 100, 300);
		pitch.setMinValue(1900);
		// The minimum is larger than the maximum, so the scale runs backwards: the top edge (y 0)
		// gives the max value 1100, and the bottom edge (y 300) gives 1900.
		pitch.setMaxValue(1100);
		pitch.setOnScrollVTouchListener(new ElralioVScrollBar.OnScrollVTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				calls[0]++;
				return true;
			}
		});
		pitch.SetValue(1700);
		assertEquals(1700, pitch.GetValue());
		touch(pitch, MotionEvent.ACTION_DOWN, 50, 0);
		assertEquals(1100, pitch.GetValue());
		touch(pitch, MotionEvent.ACTION_MOVE, 50, 300);
		touch(pitch, MotionEvent.ACTION_UP, 50, 300);
		assertEquals(1900, pitch.GetValue());
		// The listener runs once for each of DOWN, MOVE and UP.
		assertEquals(3, calls[0]);

		ElralioHScrollBar yaw = new ElralioHScrollBar(RuntimeEnvironment.getApplication(), 300, 100);
		yaw.setMinValue(1300);
		yaw.setMaxValue(1700);
		yaw.setCanReset(true);
		touch(yaw, MotionEvent.ACTION_DOWN, 300, 50);
		assertEquals(1700, yaw.GetValue());
		touch(yaw, MotionEvent.ACTION_UP, 300, 50);
		// With reset on, releasing the bar sets it back to 1500, which here is also the midpoint
		// of 1300..1700.
		assertEquals(1500, yaw.GetValue());

		ElralioScrollBar stick = new ElralioScrollBar(RuntimeEnvironment.getApplication(), 400, 400);
		stick.setButtonImage(R.drawable.stick_inner, 100, 100);
		stick.setMin(1250);
		stick.setMax(1750);
		// At (0, 350) on the 400×400 stick, x sits at its minimum 1250 and y near the bottom gives
		// the maximum 1750; releasing the stick centres both axes at 1500.
		touch(stick, MotionEvent.ACTION_DOWN, 0, 350);
		assertEquals(1250, stick.GetValue().X);
		assertEquals(1750, stick.GetValue().Y);
		touch(stick, MotionEvent.ACTION_UP, 0, 350);
		assertEquals(1500, stick.GetValue().X);
		assertEquals(1500, stick.GetValue().Y);
	}
}
