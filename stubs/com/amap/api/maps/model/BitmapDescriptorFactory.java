/*
 * Stand-in for the map SDK's marker image factory (package com.amap.api.maps.model).
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		// The bitmap is dropped here; the SDK's descriptor holds it.
		return new BitmapDescriptor();
	}
}
