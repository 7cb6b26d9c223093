/*
 * Stand-in for the location SDK's listener (package com.amap.api.location): Android's
 * LocationListener plus the call that carries a fix with its error report.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
