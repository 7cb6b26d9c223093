/*
 * Stand-in for the location SDK's location fix (package com.amap.api.location): the device's
 * android.location.Location, with the error report of the request that gave it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final AMapException exception;

	public AMapLocation(Location location, AMapException exception) {
		super(location);
		this.exception = exception;
	}

	public AMapException getAMapException() {
		return exception;
	}
}
