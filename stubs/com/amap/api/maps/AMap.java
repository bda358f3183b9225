/*
 * Stand-in for the map SDK's AMap (com.amap.api.maps): the map controller that MapView hands out.
 * It keeps what the app gives it (type, camera, shapes, settings, listeners); MapView draws that.
 */
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView view;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<GroundOverlay> overlays = new ArrayList<GroundOverlay>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnMyLocationChangeListener myLocationChangeListener;
	OnMapClickListener mapClickListener;

	// Gives each fix from the LocationSource to the my-location listener.
	private final LocationSource.OnLocationChangedListener sourceListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
			view.postInvalidate();
		}
	};

	AMap(MapView view) {
		this.view = view;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
		view.postInvalidate();
	}

	public void moveCamera(CameraUpdate update) {
		// Any zoom is kept as given, where the SDK keeps the camera between its minimum and
		// maximum zoom levels.
		camera = update.apply(camera);
		view.postInvalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Circle addCircle(CircleOptions options) {
		Circle c = new Circle(options);
		circles.add(c);
		view.postInvalidate();
		return c;
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		GroundOverlay o = new GroundOverlay(options);
		overlays.add(o);
		view.postInvalidate();
		return o;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(polylines, options);
		polylines.add(p);
		view.postInvalidate();
		return p;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	// true activates the LocationSource, false deactivates it.
	public void setMyLocationEnabled(boolean enabled) {
		if (locationSource != null && enabled != myLocationEnabled) {
			if (enabled) {
				locationSource.activate(sourceListener);
			} else {
				locationSource.deactivate();
			}
		}
		myLocationEnabled = enabled;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	// What the map holds, for MapView's drawing and for reading a run.
	public List<Circle> getCircles() {
		return circles;
	}

	public List<GroundOverlay> getGroundOverlays() {
		return overlays;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	MyLocationStyle getMyLocationStyle() {
		return myLocationStyle;
	}
}
