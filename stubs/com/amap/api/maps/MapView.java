/*
 * Stand-in for the map SDK's MapView (com.amap.api.maps), a map renderer that no registry serves.
 * A plain View: it draws what its AMap holds as plain shapes on a flat colour (no tiles), and turns
 * a tap into a LatLng by a plain projection around the camera's target and zoom.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends View {
	private static final double METRES_PER_DEGREE = 111320.0;

	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX, downY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	/**
	 * These lifecycle calls do nothing here, whereas the SDK's MapView needs onCreate to set the
	 * map up and the other three to resume, pause and save it.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	// As the SDK does, the my-location layer (and so its LocationSource) stops with the view.
	public void onDestroy() {
		map.setMyLocationEnabled(false);
	}

	// Pixels per degree of longitude at the camera's zoom (256-pixel world at zoom 0).
	private double scale() {
		return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360.0;
	}

	private double cosLat() {
		return Math.cos(Math.toRadians(map.getCameraPosition().target.latitude));
	}

	private LatLng fromScreen(float x, float y) {
		LatLng t = map.getCameraPosition().target;
		double s = scale();
		return new LatLng(t.latitude - (y - getHeight() / 2f) * cosLat() / s,
				t.longitude + (x - getWidth() / 2f) / s);
	}

	private PointF toScreen(LatLng p) {
		LatLng t = map.getCameraPosition().target;
		double s = scale();
		return new PointF((float) (getWidth() / 2f + (p.longitude - t.longitude) * s),
				(float) (getHeight() / 2f - (p.latitude - t.latitude) * s / cosLat()));
	}

	private float metresToPixels(double metres) {
		return (float) (metres / (METRES_PER_DEGREE * cosLat()) * scale());
	}

	/**
	 * Only a tap within the touch slop is handled here; drags and pinches neither pan nor zoom the
	 * map as the SDK's gestures would.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (map.mapClickListener != null && Math.abs(event.getX() - downX) <= slop
					&& Math.abs(event.getY() - downY) <= slop) {
				map.mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Camera tilt and bearing are never applied to the drawing, whereas the SDK tilts and
		// turns the map by them.
		canvas.drawColor(map.getMapType() == AMap.MAP_TYPE_SATELLITE ? 0xFF2E4430 : 0xFFEFEBE3);
		for (Polyline line : map.getPolylines()) {
			List<LatLng> points = line.getPoints();
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			for (int i = 1; i < points.size(); i++) {
				PointF a = toScreen(points.get(i - 1)), b = toScreen(points.get(i));
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
		for (Circle c : map.getCircles()) {
			PointF p = toScreen(c.getCenter());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(c.getFillColor());
			canvas.drawCircle(p.x, p.y, metresToPixels(c.getRadius()), paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(c.getStrokeColor());
			paint.setStrokeWidth(c.getStrokeWidth());
			canvas.drawCircle(p.x, p.y, metresToPixels(c.getRadius()), paint);
		}
		for (GroundOverlay o : map.getGroundOverlays()) {
			drawImage(canvas, o.getImage().getResourceId(), o.getPosition(),
					metresToPixels(o.getWidth()) / 2, o.getBearing());
		}
		Location my = map.getMyLocation();
		MyLocationStyle style = map.getMyLocationStyle();
		if (my != null && style != null && style.getMyLocationIcon() != null) {
			drawImage(canvas, style.getMyLocationIcon().getResourceId(),
					new LatLng(my.getLatitude(), my.getLongitude()), 12, 0);
		}
	}

	// An image centred on a point, half as wide as given, turned by the bearing.
	private void drawImage(Canvas canvas, int resId, LatLng at, float half, float bearing) {
		Drawable d = getResources().getDrawable(resId, null);
		PointF p = toScreen(at);
		canvas.save();
		canvas.rotate(bearing, p.x, p.y);
		d.setBounds((int) (p.x - half), (int) (p.y - half), (int) (p.x + half), (int) (p.y + half));
		d.draw(canvas);
		canvas.restore();
	}
}
