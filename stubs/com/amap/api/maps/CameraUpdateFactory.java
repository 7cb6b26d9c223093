/*
 * Stand-in for the map SDK's camera move factory (package com.amap.api.maps).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		// Zoom is dropped here; the SDK's move also zooms.
		return new CameraUpdate(new CameraPosition(latLng));
	}
}
