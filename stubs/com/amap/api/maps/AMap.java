/*
 * Stand-in for the map SDK's map (package com.amap.api.maps). Nothing is drawn: the map keeps
 * the markers, lines and camera position that the screens set, and the getters read them back;
 * the location type is not kept.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private CameraPosition cameraPosition;

	public void setMyLocationType(int type) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	/** The markers on the map, oldest first; destroyed ones are gone. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<PolylineOptions> getPolylines() {
		return new ArrayList<PolylineOptions>(polylines);
	}

	/** Null until the first moveCamera. */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
