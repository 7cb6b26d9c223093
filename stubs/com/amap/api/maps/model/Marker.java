/*
 * Stand-in for the map SDK's marker (package com.amap.api.maps.model): a marker the map holds
 * until destroy removes it.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Marker {

	private final MarkerOptions options;
	private final List<Marker> markers;
	private boolean infoWindowShown;

	/**
	 * markers is the map's list, which holds this marker while it is on the map.
	 */
	public Marker(MarkerOptions options, List<Marker> markers) {
		this.options = options;
		this.markers = markers;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public void showInfoWindow() {
		// Only flagged; the SDK opens the window.
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void destroy() {
		markers.remove(this);
	}
}
