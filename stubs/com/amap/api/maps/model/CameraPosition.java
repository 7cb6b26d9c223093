/*
 * Stand-in for the map SDK's camera position (package com.amap.api.maps.model): the point in
 * the middle of the map and the zoom level.
 */
package com.amap.api.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
