/*
 * Stand-in for the map SDK's camera move (package com.amap.api.maps): the camera position it
 * moves to.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
