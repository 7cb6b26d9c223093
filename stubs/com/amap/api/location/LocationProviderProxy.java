/*
 * Stand-in for the location SDK's provider names (package com.amap.api.location). Its network
 * provider is Android's network provider.
 */
package com.amap.api.location;

import android.location.LocationManager;

public class LocationProviderProxy {

	public static final String AMapNetwork = LocationManager.NETWORK_PROVIDER;
}
