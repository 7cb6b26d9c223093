/*
 * Stand-in for the map SDK's camera position (package com.amap.api.maps.model): the point in
 * the middle of the map.
 */
package com.amap.api.maps.model;

public class CameraPosition {

	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
